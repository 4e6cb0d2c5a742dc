/*
 * Contract for a renderable template: fill it from a context map, or render it with no context.
 */
package com.sap.businessone.sld.utils.templates;

import java.util.Map;

public interface Template {
    String render(Map<String, ?> context);
    String renderWithoutContext();
}
