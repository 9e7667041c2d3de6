/*
 * Configures Spring MVC for the web controllers: it scans this package, maps view names to JSPs,
 * and chooses the response format from a path extension or request parameter before the Accept
 * header. It also assembles the message converter list. Jackson is set to read JAXB annotations,
 * and the JAXB root-element converter takes the place of Jackson's XML converter. The JSON
 * converter is ordered ahead of the JAXB one, and a Java-serialization converter is appended last.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.integration.SerializingHttpMessageConverter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

@Configuration
@ComponentScan(basePackageClasses = WebConfig.class)
public class WebConfig extends WebMvcConfigurationSupport
{
    @Bean
    public InternalResourceViewResolver internalResourceViewResolver()
    {
	InternalResourceViewResolver resolver = new InternalResourceViewResolver();
	resolver.setOrder(1);
	// A view name such as status resolves to /WEB-INF/pages/status.jsp.
	resolver.setPrefix("/WEB-INF/pages/");
	resolver.setSuffix(".jsp");
	return resolver;
    }

    @Override
    protected void configureContentNegotiation(ContentNegotiationConfigurer configurer)
    {
        configurer.ignoreAcceptHeader(false);//this is default
        configurer.favorPathExtension(true);
        // Spring's default parameter name for this is format, so ?format=json selects JSON.
        configurer.favorParameter(true);
        // Used when neither an extension, a parameter nor an Accept header names a type.
        configurer.defaultContentType(MediaType.APPLICATION_JSON);
        // Registers ser as an extension and parameter value, so a request like /v1/tasks.ser asks
        // for application/x-java-serialized-object.
        configurer.mediaType("ser", new MediaType("application", "x-java-serialized-object"));
    }

    @Override
    @Bean
    public RequestMappingHandlerMapping requestMappingHandlerMapping(org.springframework.web.accept.ContentNegotiationManager m, org.springframework.format.support.FormattingConversionService c, org.springframework.web.servlet.resource.ResourceUrlProvider r)
    {
        RequestMappingHandlerMapping handlerMapping = super.requestMappingHandlerMapping(m, c, r);
        // Suffix patterns then match only extensions known to content negotiation, including ser.
        // For example, /tasks/42/status.ser reaches the status endpoint with taskId 42.
        handlerMapping.setUseRegisteredSuffixPatternMatch(true);
        return handlerMapping;
    }

    @Override
    protected void configureMessageConverters(List<HttpMessageConverter<?>> converters)
    {
        addDefaultHttpMessageConverters(converters);//adds also mappingJackson2HttpMessageConverter
        // Iterates over a copy because the loop body replaces and appends entries in converters
        // itself.
        for (HttpMessageConverter<?> entry : new ArrayList<HttpMessageConverter<?>>(converters))
        {
            if (entry instanceof MappingJackson2XmlHttpMessageConverter)
            {//jackson's XML converter takes the JAXB one's place: JAXB writes the root elements, jackson the rest (lists, booleans)
                converters.set(converters.indexOf(entry), new Jaxb2RootElementHttpMessageConverter());
                converters.add(entry);
            }
        }
        //this ensure that jackson converter will handle JAXB annotations
        MappingJackson2HttpMessageConverter jackson2Converter = null;
        HttpMessageConverter<?> jaxb2Converter = null;

        // Every Jackson JSON converter gets its own new mapper that reads JAXB annotations, and
        // the last one found is kept for the reordering below.
        for (HttpMessageConverter<?> entry : converters)
        {
            if (entry instanceof MappingJackson2HttpMessageConverter)
            {
                MappingJackson2HttpMessageConverter converter = (MappingJackson2HttpMessageConverter) entry;
                converter.setObjectMapper(createJacksonObjectMapper());
                jackson2Converter = converter;
            }
            else if (entry instanceof Jaxb2RootElementHttpMessageConverter)
            {
                jaxb2Converter = entry;
            }
        }
        // Both converters are required. If either is missing, configuration fails with
        // IllegalStateException and the serialization converter is never added.
        if (jackson2Converter != null && jaxb2Converter != null)
        {
            jackson2Converter.setObjectMapper(createJacksonObjectMapper());
            // Converters are consulted in list order, so moving the JSON converter in front of the
            // JAXB one lets Jackson answer first for types both could write.
            if (converters.indexOf(jackson2Converter) > converters.indexOf(jaxb2Converter))
            {
                converters.remove(jackson2Converter);//need to move jackson-jaxb converter before jaxb2
                converters.add(converters.indexOf(jaxb2Converter), jackson2Converter);
            }
            //Now let's add our serialization-based implementation
            converters.add(new SerializingHttpMessageConverter());
        }
        else
        {
            throw new IllegalStateException("jackson2 and jaxb2 converters must be registered");
        }
    }

    /**
     * Each call returns a new ObjectMapper, so no two converters configured here share one.
     */
    private ObjectMapper createJacksonObjectMapper()
    {
        ObjectMapper objectMapper = new ObjectMapper();
        //let the mapper read JAXB annotations
        objectMapper.setAnnotationIntrospector(new JaxbAnnotationIntrospector(objectMapper.getTypeFactory()));
        return objectMapper;
    }
}
