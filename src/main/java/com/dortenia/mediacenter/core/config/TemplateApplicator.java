/*
 * Renders templates from the class path into strings through one shared FreeMarker Configuration,
 * which the static block sets up once before any call to applyTemplate.
 */
package com.dortenia.mediacenter.core.config;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import freemarker.core.XMLOutputFormat;
import freemarker.template.Configuration;

/**
 * Renders the FreeMarker templates on the class path (device and service descriptions). Values
 * put into the XML are escaped.
 */
public class TemplateApplicator {

    private static final Configuration configuration = new Configuration(Configuration.VERSION_2_3_35);

    static {
        // The empty base path makes template paths relative to the root of the class path.
        configuration.setClassLoaderForTemplateLoading(TemplateApplicator.class.getClassLoader(), "");
        configuration.setDefaultEncoding("UTF-8");
        // The XML output format escapes interpolated values, so characters such as & and < in
        // device names cannot break the generated document.
        configuration.setOutputFormat(XMLOutputFormat.INSTANCE);
        // FreeMarker does not log failures itself, because applyTemplate rethrows them.
        configuration.setLogTemplateExceptions(false);
    }

    public static String applyTemplate(String classpathTemplatePath, Map<String, Object> model) {
        try {
            StringWriter out = new StringWriter();
            configuration.getTemplate(classpathTemplatePath)
                    .process(model != null ? model : new HashMap<String, Object>(), out);
            return out.toString();
        } catch (Exception e) {
            // Every failure is wrapped in an unchecked exception that names the template's path.
            throw new RuntimeException("Cannot apply template " + classpathTemplatePath, e);
        }
    }
}
