/*
 * Builds a restore options page from an XML definition and a bean class, and reads the user's
 * entries back into a new bean. getComponent parses the definition once, matches each element's
 * "property" attribute to a bean property that has both a getter and a setter, and records the
 * control made for it in a shared map. getData walks that map to fill a fresh bean. Until
 * getComponent has run, the map is empty and getData returns a bean holding only the start values;
 * both methods lock the page, so they never interleave over the map or the cached panel.
 */
package com.jalvelio.agentframework.restore;

import java.awt.Component;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A restore options page laid out by a XUML definition and backed by a bean: every element of the definition with
 * a "property" attribute is a control for that bean property (a check box for booleans, else a text field),
 * labelled by its "text" attribute. The bean gets its start values from {@link #loadSettingsIntoBean}.
 */
public abstract class XumlRestoreOptionsPage<T> implements RestoreOptionsPage
{
    private final String title;
    private final String definition;
    private final Class<T> beanClass;
    /**
     * Insertion order follows the definition, so getData writes properties in page order; if a
     * property is named twice, the later control replaces the earlier one's value while the
     * earlier control stays on the panel.
     */
    private final Map<PropertyDescriptor, JComponent> controls = new LinkedHashMap<>();
    /**
     * Built on the first successful getComponent call and reused afterwards.
     */
    private JPanel component;

    protected XumlRestoreOptionsPage(String title, String definition, Class<T> beanClass)
    {
        this.title = title;
        this.definition = definition;
        this.beanClass = beanClass;
    }

    /** Puts the values the page starts with into the bean. */
    protected abstract void loadSettingsIntoBean(T bean);

    @Override
    public String getPageTitle()
    {
        return title;
    }

    /**
     * Each call makes a new bean through the no-argument constructor and loads the start values,
     * so getData starts from the page's defaults, not from an earlier result.
     */
    private T newBean() throws ReflectiveOperationException
    {
        T bean = beanClass.getDeclaredConstructor().newInstance();
        loadSettingsIntoBean(bean);
        return bean;
    }

    @Override
    public synchronized Component getComponent()
    {
        if (component != null)
            return component;
        try
        {
            T bean = newBean();
            Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();
            // Stopping at Object leaves out getClass, so "class" never becomes a property.
            for (PropertyDescriptor p : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors())
                properties.put(p.getName(), p);

            JPanel panel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
            // Asking for "*" yields every element in document order, root included, so controls
            // may be nested anywhere in the definition.
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++)
            {
                Element e = (Element) elements.item(i);
                PropertyDescriptor p = properties.get(e.getAttribute("property"));
                // Elements that name no property, or a read-only or write-only one, get no
                // control.
                if (p == null || p.getReadMethod() == null || p.getWriteMethod() == null)
                    continue;
                Object value = p.getReadMethod().invoke(bean);
                JComponent control;
                if (p.getPropertyType() == boolean.class || p.getPropertyType() == Boolean.class)
                {
                    // Boolean.TRUE.equals leaves the box unticked when a Boolean getter returns
                    // null.
                    control = new JCheckBox(e.getAttribute("text"), Boolean.TRUE.equals(value));
                    // Spanning both columns of the "wrap 2" grid keeps a check box on one row; a
                    // text field row uses a label cell plus a growing field cell.
                    panel.add(control, "span 2");
                }
                else
                {
                    control = new JTextField(value == null ? "" : value.toString());
                    panel.add(new JLabel(e.getAttribute("text")));
                    panel.add(control);
                }
                controls.put(p, control);
            }
            component = panel;
            return component;
        }
        catch (Exception e)
        {
            // The panel stays null on failure, so the next call tries again.
            throw new IllegalStateException("Cannot build restore options page " + title, e);
        }
    }

    /** @return the bean with the values set on the page */
    @Override
    public synchronized Object getData()
    {
        try
        {
            T bean = newBean();
            for (Map.Entry<PropertyDescriptor, JComponent> c : controls.entrySet())
            {
                PropertyDescriptor p = c.getKey();
                Object value;
                if (c.getValue() instanceof JCheckBox)
                    value = ((JCheckBox) c.getValue()).isSelected();
                else
                {
                    try
                    {
                        // Text such as "12a" or an empty field for an int property throws here and
                        // is skipped.
                        value = convert(((JTextField) c.getValue()).getText().trim(), p.getPropertyType());
                    }
                    catch (NumberFormatException e)
                    {
                        // not a number: the bean keeps the value it started with
                        continue;
                    }
                }
                // For a primitive int or long property, reflection unboxes the Integer or Long.
                p.getWriteMethod().invoke(bean, value);
            }
            return bean;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot read restore options page " + title, e);
        }
    }

    private static Object convert(String text, Class<?> type)
    {
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(text);
        if (type == long.class || type == Long.class)
            return Long.valueOf(text);
        // Any type other than int or long gets the trimmed text itself.
        return text;
    }
}
