/*
 * Parses one line of interactive command input and runs it by reflection. The first word picks a
 * namespace object: a class in the autoload package, or else a registered extension. The second
 * word picks an "exec" method on that object. Before the call, each setter declared on the
 * namespace class is filled from the object registry or the framework Manager. Method arguments
 * are built from the line and the writer, or from injected beans and plugin lookups. A leading ":"
 * modifier runs the command, reads the tracking id from its output and then runs a results
 * command. Help for every namespace, one namespace or one command goes to the caller's writer.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliException;
import com.jalvelio.agentframework.icli.IcliHidden;
import com.jalvelio.agentframework.icli.IcliInject;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliTaskSync;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentservice.icli.commands.Pwd;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.OutParam;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.invoke.reflect.BeanMethodIterator;
import com.jalvelio.util.invoke.reflect.MethodInvocation;
import com.jalvelio.util.invoke.reflect.PackageClassIterator;
import com.jalvelio.util.text.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Icli {

    public static final Logger logger = Logger.getLogger(Icli.class);

    /**
     * Namespaces looked up when the first word is not a class in the autoload package; the
     * constructor rejects null, so dispatch never checks it.
     */
    private final IcliExtentions extentions;

    public Icli(IcliExtentions extentions) {
        if (extentions == null) {
            throw new ArgumentNullException("extentions");
        }
        this.extentions = extentions;
    }

    /**
     * Collects one entry per visible namespace from the classes of the Pwd package and from each
     * registered extension, plus a fixed "exit" entry. It then sorts the entries and writes them
     * under a header, each prefixed "- ", ending with a blank line.
     */
    public static void printMainHelp(IcliExtentions icliExtentions, final Writer write) throws IOException {
        if (write == null) {
            throw new ArgumentNullException("write");
        }
        if (icliExtentions == null) {
            throw new ArgumentNullException("icliExtentions");
        }
        final List<String> list = new ArrayList<String>();

        // Add the 'exit' command (for any way to exit the ICLI)
        // then sort these ICLI path/object/namespaces
        list.add("exit - Closes the connection when in interactive mode");
        // A failure while scanning writes an "Error:" text, but the entries already collected,
        // including "exit", are still sorted and printed.
        try {
            // The same formatter serves package classes and extension objects, so both kinds share
            // one format. Classes marked @IcliHidden are skipped, and an @IcliDocBrief value is
            // appended after " - ".
            Operation<Pair<String, Class<?>>> getDoc = new Operation<Pair<String, Class<?>>>() {

                @Override
                public void perform(final Pair<String, Class<?>> input) {
                    final String n = input.getLeft();
                    final Class<?> c = input.getRight();
                    String s = "";
                    final IcliHidden hiddenFeature = c.getAnnotation(IcliHidden.class);
                    if (hiddenFeature == null) {
                        final IcliDocBrief doc = c.getAnnotation(IcliDocBrief.class);
                        if (doc != null) {
                            s = " - " + doc.value();
                        }
                        list.add(StringUtils.camel2Words(n, '-').toLowerCase() + s);
                    }
                }
            };
            for (Class<?> c : Itq.from(new PackageClassIterator(Pwd.class.getPackage()))) {
                final String simpleName = c.getSimpleName();
                // Anonymous and other unnamed classes have an empty simple name and would
                // otherwise produce a blank entry.
                if (simpleName.equals("")) {
                    continue;
                }
                getDoc.perform(new Pair<String, Class<?>>(simpleName, c));
            }
            for (String extName : Itq.from(icliExtentions.iterator())) {
                // A class extension is instantiated here just to read its annotations; a null
                // result leaves that name out of the list.
                final Object c = icliExtentions.getByName(extName);
                if (c != null) {
                    getDoc.perform(new Pair<String, Class<?>>(extName, c.getClass()));
                }
            }
        } catch (Exception e) {
            write.write("Error: " + e.getMessage());
        }
        Collections.sort(list);
        write.write(String.format("Available %ss:%s", StringUtils.capitalize("namespace"),
                IcliConstants.LINE_SEPERATOR));
        for (String s : list) {
            write.write("- " + s + IcliConstants.LINE_SEPERATOR);
        }
        write.write((IcliConstants.LINE_SEPERATOR));
    }

    public void printNamespaceHelp(Writer write, Class<?> icliNamespaceClass) throws IOException {
        write.write(String.format("Available %ss in this %s:%s", IcliConstants.COMMAND, IcliConstants.NAMESPACE,
                IcliConstants.LINE_SEPERATOR));

        for (IcliExecMethod m : new IcliExecMethodIterator(icliNamespaceClass, false)) {
            write.write(String.format(" - %s - %s%s", m.getIcliName(), m.getDocBrief(),
                    IcliConstants.LINE_SEPERATOR));
        }
    }

    /**
     * Writes the brief doc, then Usage and Example lines if present. These lines name the command
     * as the declaring class's simple name lowercased, followed by the method name with "exec" cut
     * off and converted to dash words. "No help available" appears only when all three annotations
     * are missing.
     */
    public void printCommandHelp(Writer write, Method m) throws IOException {
        final IcliDocBrief docBrief = m.getAnnotation(IcliDocBrief.class);
        boolean any = false;
        if (docBrief != null) {
            write.write(docBrief.value() + IcliConstants.LINE_SEPERATOR);
            any = true;
        }
        final IcliUsage usage = m.getAnnotation(IcliUsage.class);
        final IcliUsageExample example = m.getAnnotation(IcliUsageExample.class);
        if (usage != null || example != null) {
            final String name = StringUtils.camel2Words(m.getName().substring(IcliConstants.REQ_METHOD_PREFIX.length()),
                    '-').toLowerCase();
            final String parentName = m.getDeclaringClass().getSimpleName().toLowerCase();
            if (usage != null) {
                write.write(String.format("Usage: %s %s %s" + IcliConstants.LINE_SEPERATOR, parentName, name,
                        usage.value()));
            }
            if (example != null) {
                write.write(String.format("Example: %s %s %s" + IcliConstants.LINE_SEPERATOR, parentName, name,
                        example.value()));
            }
            any = true;
        }
        if (!any) {
            write.write("No help available" + IcliConstants.LINE_SEPERATOR);
        }
    }

    /**
     * Returns true when the line was handled, including when an error message was written. It
     * returns false for null, for a single non-blank character, and for a first word that matches
     * no namespace. Input equal to "help" in any case, or blank input, prints the main help.
     */
    public boolean dispatch(String input, Writer writer, Map<String, Object> objectRegistry)
            throws ClassNotFoundException, IOException {
        if (input == null) {
            return false;
        }

        if (IcliConstants.DOCS_INVOKER.equals(input.toLowerCase())) {
            printMainHelp(extentions, writer);
            return true;
        }

        if (input.trim().length() == 0) {
            printMainHelp(extentions, writer);
            return true;
        }
        if (input.trim().length() == 1) {
            return false;
        }
        String modifiers = "";
        // Any leading run of characters other than letters and '-' becomes the modifier string;
        // e.g. ":tasks list" gives modifiers ":" and input "tasks list". Leading spaces or digits
        // count as modifiers too, so " tasks" reports an invalid modifier. Input containing a line
        // break fails matches() and is dispatched unchanged.
        Pattern pattern = Pattern.compile("([^a-zA-Z-]*)(.*)");
        Matcher matcher = pattern.matcher(input);
        if (matcher.matches()) {
            modifiers = matcher.group(1);
            input = matcher.group(2);
            if (!modifiers.isEmpty()) {
                return modifierDispatch(input, modifiers, writer, objectRegistry);
            }
        }

        return noModifierDispatch(input, writer, objectRegistry);
    }

    /**
     * Only the ":" sequence is known; any other modifier string writes an error line and still
     * returns true.
     */
    private boolean modifierDispatch(String input, String modifiers, Writer writer, Map<String, Object> objectRegistry)
            throws ClassNotFoundException, IOException {
        switch (modifiers) {
        case IcliConstants.SYNC_MODIFIER_SEQUENCE:
            // The first command's output is captured here instead of going to the caller, so its
            // text can be searched for a tracking id.
            StringWriter sw = new StringWriter();
            OutParam<MethodInvocation> methodCalledCapture = new OutParam<MethodInvocation>();
            boolean initialCommandResponse = noModifierDispatch(input, sw, objectRegistry, methodCalledCapture);
            if (initialCommandResponse) {   // work was successful, look for tracking line
                final String trackingIdLine = sw.toString();
                // IcliTasks.waitForTask takes the captured text and returns a tracking id or null.
                // With an id such as 42, the default follow-up is "tasks result 42".
                final String trackingId = IcliTasks.waitForTask(trackingIdLine);
                if (trackingId != null) {
                    String followUpCommand = String.format(IcliConstants.DEFAULT_RESULTS_COMMAND, trackingId);
                    if (methodCalledCapture != null) {
                        MethodInvocation methodInvocation = methodCalledCapture.get();
                        if (methodInvocation != null) {
                            // An @IcliTaskSync on the invoked method with a non-empty
                            // resultsCommand replaces the default format. Its one %s receives the
                            // tracking id.
                            final IcliTaskSync taskSyncAnnotation = methodInvocation.getMethod().getAnnotation(
                                    IcliTaskSync.class);
                            if (taskSyncAnnotation != null && taskSyncAnnotation.resultsCommand() != null
                                    && !taskSyncAnnotation.resultsCommand().isEmpty()) {
                                followUpCommand = String.format(taskSyncAnnotation.resultsCommand(), trackingId);
                            }
                        }
                    }
                    // The follow-up goes to the real writer with no modifiers, and its result
                    // becomes this method's result.
                    return noModifierDispatch(followUpCommand, writer, objectRegistry);
                } 
                // Without a tracking id, the captured output is passed on unchanged.
                writer.write(trackingIdLine);
                return true;
            } 
                // Reached only when the first word named no namespace; any captured text is
                // dropped.
                return false;
        default:
            writer.write(String.format("%sInvalid %s sequence: '%s'%s", IcliConstants.ERROR_LINE_PREFIX,
                    IcliConstants.MODIFIER, modifiers, IcliConstants.LINE_SEPERATOR));
            return true;
        }
    }
    
    private boolean noModifierDispatch(String input, Writer writer, Map<String, Object> objectRegistry)
            throws ClassNotFoundException, IOException {
        return noModifierDispatch(input, writer, objectRegistry, null);
    }
    /**
     * Resolves the namespace, injects its setters, chooses and invokes the method, then closes any
     * resources in toClose. Returns false only when the first word matches neither an autoload
     * class nor an extension. Reflective failures are rethrown as IOException, and an unknown
     * command writes an error line and returns true.
     */
    private boolean noModifierDispatch(String input, Writer writer, Map<String, Object> objectRegistry,
            OutParam<MethodInvocation> methodInvocationResult) throws ClassNotFoundException, IOException {
        final List<Closeable> toClose = new LinkedList<Closeable>();
        Class<?> icliNamespaceClass = null;
        try {
            String[] tokens = input.split(" ");
            // The first word gets its first letter uppercased and the rest lowercased before
            // words2Camel joins dash-separated words; e.g. "PWD" or "pwd" becomes "Pwd".
            final String className = StringUtils.words2Camel(
                    Character.toUpperCase(tokens[0].charAt(0))
                    + tokens[0].substring(1).toLowerCase(), '-');
            Object icliNamespaceObject = null;
            try { // try getting an ICLIObject from the
                // AUTOLOAD_PACKAGE
                icliNamespaceClass = Class.forName(IcliConstants.AUTOLOAD_PACKAGE.getName() + "." + className);
                icliNamespaceObject = icliNamespaceClass.newInstance();
            } catch (ClassNotFoundException e) {
                // The extension lookup uses the first word exactly as typed. Names registered
                // without an explicit name are stored lowercased, so mixed-case input does not
                // find them here.
                icliNamespaceObject = this.extentions.getByName(tokens[0]);
                if (icliNamespaceObject == null) {
                    // Rethrown so the outer catch turns an unknown namespace into a false result.
                    throw e;
                }
                icliNamespaceClass = icliNamespaceObject.getClass();
            }
            // Only setters declared on the namespace class itself are filled. Each first tries
            // objectRegistry under the name after "set", e.g. "Writer" for setWriter. It then
            // tries Manager with "writer" and the parameter type. Lookup exceptions are swallowed.
            for (Method m : new BeanMethodIterator(icliNamespaceObject.getClass(), BeanMethodIterator.Filter.SETTTERS,
                    BeanMethodIterator.Scope.THIS_CLASS_ONLY)) {
                String beanName = m.getName().substring("set".length());
                Object valueToInject = objectRegistry.get(beanName);
                if (valueToInject == null) {
                    try {
                        // we need to perform lookup using the bean name,
                        // not {@code Setter} name
                        beanName = StringUtils.uncapitalize(beanName);
                        valueToInject = com.jalvelio.agentframework.core.Manager.getInstance().get(beanName,
                                m.getParameterTypes()[0]);
                    } catch (Exception e) {
                    }
                }
                // The setter is called even when both lookups gave null. A registered extension
                // object is the same instance on every call, so it has its fields overwritten each
                // dispatch.
                m.invoke(icliNamespaceObject, valueToInject);
            }
            MethodInvocation methodInvocation = null;
            if (tokens.length > 1) {
                // "namespace help" prints the namespace's command list before any method lookup.
                if ("help".equalsIgnoreCase(tokens[1])) {
                    printNamespaceHelp(writer, icliNamespaceClass);
                    return true;
                }
                final String methodName = IcliConstants.REQ_METHOD_PREFIX
                        + StringUtils.words2Camel(tokens[1].toLowerCase(), '-');
                // The method is looked up before the trailing "help" check, so "namespace cmd
                // help" for an unknown cmd gets the invalid command error instead of help.
                methodInvocation = getMethodInvocation(icliNamespaceObject, methodName, input, writer, toClose);
                if ("help".equalsIgnoreCase(tokens[tokens.length - 1])) {
                    printCommandHelp(writer, methodInvocation.getMethod());
                    return true;
                }
            } else {
                try {
                    // A lone namespace word looks for a method named exactly "exec"; when none
                    // exists, the namespace help is printed instead.
                    methodInvocation = getMethodInvocation(icliNamespaceObject, IcliConstants.REQ_METHOD_PREFIX, input,
                            writer, toClose);
                } catch (NoSuchMethodException e) {
                    printNamespaceHelp(writer, icliNamespaceClass);
                    return true;
                }
            }

            methodInvocation.perform();
            // The invocation is reported back only after perform returns; if the command throws,
            // the caller's OutParam stays unset.
            if (methodInvocationResult != null) {   // Write back the invoked method as requested
                methodInvocationResult.set(methodInvocation);
            }
            return true;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IOException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            // The target's message is used so the text of the command's own exception reaches the
            // caller, not the reflection wrapper's.
            throw new IOException(e.getTargetException().getMessage(), e);
        } catch (ClassNotFoundException e) { // not an exception, just let
            // it fall through
        } catch (NoSuchMethodException e) {
            // icliNamespaceClass is set by now, because NoSuchMethodException comes only from
            // method lookup after the namespace was resolved.
            writer.write(String.format("Error: Invalid %s for %s %s: %s%s", IcliConstants.COMMAND,
                    IcliConstants.NAMESPACE, icliNamespaceClass.getSimpleName(), input, IcliConstants.LINE_SEPERATOR));
            return true;
        } finally {
            // Runs on every exit path; a failing close is logged so it cannot replace the
            // command's result or exception.
            for (Closeable cl : toClose) {
                try {
                    cl.close();
                } catch (Exception e) {
                    logger.error("Error closing ICLI created resource: " + e.getMessage(), e);
                }
            }
        }
        // Only the ClassNotFoundException path falls through to here.
        return false;
    }

    /**
     * Tries three public signatures for the name in turn. First is (IcliInput, IcliOutput), then
     * (String, Writer). Last is any same-named method whose first two arguments get the input and
     * output wrappers and whose later arguments are resolved as beans or plugins. If all three
     * fail, NoSuchMethodException is thrown.
     */
    private MethodInvocation getMethodInvocation(Object icliNamespaceObject, String methodName, String input,
            Writer writer, List<Closeable> toClose) throws SecurityException, NoSuchMethodException,
            FileNotFoundException, IOException {
        final Class<?> operationClass = icliNamespaceObject.getClass();
        // search for conforming style methods.
        try {
            return new MethodInvocation(icliNamespaceObject, operationClass.getMethod(methodName, IcliInput.class,
                    IcliOutput.class), new Object[] { getInputImpl(input), getOutputImp(writer) });
        } catch (NoSuchMethodException e) {
            // search for [legacy] conforming style methods.
            try {
                return new MethodInvocation(icliNamespaceObject, operationClass.getMethod(methodName, String.class,
                        Writer.class), new Object[] { input, writer });
            } catch (NoSuchMethodException e1) {
                // search for methods with "meta-parameters" (ie. that aren't
                // automatically passed and that aren't primitives)
                for (final Method m : operationClass.getMethods()) {
                    // The first same-named method returned by getMethods is used. One with two or
                    // fewer parameters gets an empty argument list, which fits a no-argument exec
                    // method.
                    if (methodName.equals(m.getName())) {
                        final Class<?>[] paramTypes = m.getParameterTypes();
                        final Annotation[][] allParamAnnotations = m.getParameterAnnotations();
                        List<Object> params = new LinkedList<Object>();
                        if (paramTypes.length > 2) {
                            params.add(getInputImpl(input));
                            params.add(getOutputImp(writer));
                            for (int i = 2; i < paramTypes.length; i++) {
                                Class<?> paramType = paramTypes[i];
                                final Annotation[] paramAnnotations = allParamAnnotations[i];
                                // A primitive extra parameter cannot be injected, so the original
                                // lookup failure is rethrown and reported as an invalid command.
                                if (paramType.isPrimitive()) {
                                    throw e;
                                }
                                Object param = null; // search for
                                // annotation @IcliInject
                                for (Annotation a : paramAnnotations) {
                                    // @IcliInject names the bean explicitly; the first such
                                    // annotation on the parameter decides the lookup.
                                    if (a instanceof IcliInject) {
                                        IcliInject inj = (IcliInject) a;
                                        final String beanName = inj.value();
                                        param = com.jalvelio.agentframework.core.Manager.getInstance().get(beanName, paramType);
                                        break;
                                    }
                                }
                                if (param == null) { // not found, look for object in JVM
                                    // A Plugin or PluginMetaInfo parameter is resolved from the
                                    // JAR that holds the namespace class. A manifest attribute
                                    // gives the plugin id, which is looked up through the plugin
                                    // query. Any failure along the way becomes an IcliException.
                                    if (Plugin.class.isAssignableFrom(paramType)
                                            || PluginMetaInfo.class.isAssignableFrom(paramType)) {
                                        try (JarFile jar = new JarFile(new File(operationClass.getProtectionDomain()
                                                .getCodeSource().getLocation().toURI()));) {
                                            final String pluginId = jar.getManifest().getMainAttributes()
                                                    .getValue("Backup5-Plugin-ID");
                                            final Plugin plugin = Manager.pluginQuery().qByUid(pluginId)
                                                    .first(Plugin.class);
                                            if (Plugin.class.isAssignableFrom(paramType)) {
                                                param = plugin;
                                            } else {
                                                param = plugin.getMetaInfo();
                                            }
                                        } catch (Exception e2) {
                                            throw new IcliException("Could not establish Plugin instance: " + e2.getMessage(), e2);
                                        }
                                    } else {
                                        // Otherwise the bean name comes from the type's simple
                                        // name. A trailing "I" is dropped for interfaces, and the
                                        // first letter is lowercased, so an interface FooServiceI
                                        // is looked up as "fooService".
                                        String beanName = paramType.getSimpleName();
                                        if (paramType.isInterface() && beanName.endsWith("I")) {
                                            beanName = beanName.substring(0, beanName.length() - 1);
                                        }
                                        beanName = StringUtils.uncapitalize(beanName);
                                        param = com.jalvelio.agentframework.core.Manager.getInstance().get(beanName, paramType);
                                    }
                                }
                                params.add(param);
                            }
                        }
                        return new MethodInvocation(icliNamespaceObject, m, params.toArray());
                    }
                }
                throw new NoSuchMethodException();
            }
        }
    }

    /**
     * The wrapper receives the whole line, with the namespace and command words still in it, and
     * only the modifiers removed.
     */
    private IcliInput getInputImpl(String inputAsLine) {
        logger.debug("Input: " + inputAsLine);
        return new DefaultIcliInputImpl(inputAsLine);
    }

    private IcliOutput getOutputImp(Writer w) {
        return new DefaultIcliOutputImpl(w);
    }
}
