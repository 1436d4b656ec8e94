/*
 * Scans the template left to right for brace pairs, copying the text between them and swapping
 * each pair for its value's string form.
 */
package com.quadarix.core;

import java.util.Map;

/**
 * Fills the {name} placeholders of a URL template from a map of values.
 */
public class MPUriTemplate {

    private String template;

    public MPUriTemplate() {
    }

    public MPUriTemplate(String template) {
        this.template = template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Values go in as given, so an already encoded value is not encoded again. A placeholder with
     * no value, or a null one, becomes empty. For example "a?x={x}" with x = "b%2Fc" gives
     * "a?x=b%2Fc".
     */
    public <T> String generate(Map<String, T> values) {
        StringBuilder result = new StringBuilder();
        int pos = 0;
        int open = template.indexOf('{');
        // Only a '}' after the '{' closes it; a '{' with no later '}' ends the loop, and the rest
        // is copied literally.
        int close = open < 0 ? -1 : template.indexOf('}', open);
        while (close >= 0) {
            result.append(template, pos, open);
            // The key is everything between the braces, so "{a{b}" looks up "a{b".
            T value = values.get(template.substring(open + 1, close));
            if (value != null) {
                // Appends the value's string form, so "t/{z}/{x}" with z = 3 and x = 5 gives
                // "t/3/5".
                result.append(value);
            }
            pos = close + 1;
            open = template.indexOf('{', pos);
            close = open < 0 ? -1 : template.indexOf('}', open);
        }
        result.append(template, pos, template.length());
        return result.toString();
    }
}
