/*
 * Builds a SQL WHERE fragment from column comparisons and nested filters, and collects the bound
 * values in the same order as its ? placeholders. Callers chain and/or calls to fill the maps and
 * lists, then call toString, which renders plain AND conditions, then nested AND filters, then
 * plain OR conditions, then nested OR filters. toString also refills the parameter list, so
 * getParameters is only meaningful after toString has run.
 */
package com.sap.businessone.sbo.dag;

import com.sap.businessone.sbo.enums.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LightDAGFilter {

    /**
     * Values and operators for the same column share a key across the paired maps, so a repeated
     * column replaces both; HashMap iteration order, not call order, decides the rendered order.
     */
    private Map<Column, String> and = new HashMap<>();

    private Map<Column, String> or = new HashMap<>();

    private Map<Column, Operator> andOp = new HashMap<>();
    private Map<Column, Operator> orOp = new HashMap<>();

    /**
     * Each nested filter is rendered inside its own parentheses and its parameters are appended
     * after its text.
     */
    private List<LightDAGFilter> andFilter = new ArrayList<>();
    private List<LightDAGFilter> orFilter = new ArrayList<>();

    /**
     * Rebuilt on every toString call and returned live by getParameters.
     */
    private List<String> parameters = new ArrayList<>();

    public LightDAGFilter and(Column key, Operator op, String value) {
        and.put(key, value);
        andOp.put(key, op);
        return this;
    }

    public LightDAGFilter and(LightDAGFilter value) {
        andFilter.add(value);
        return this;
    }

    public LightDAGFilter or(Column key, Operator op, String value) {
        or.put(key, value);
        orOp.put(key, op);
        return this;
    }

    public LightDAGFilter or(LightDAGFilter value) {
        orFilter.add(value);
        return this;
    }

    @Override
    public String toString() {

        StringBuilder filter = new StringBuilder();
        // Clearing first keeps repeated toString calls from appending the same values twice.
        parameters.clear();

        Iterator<Map.Entry<Column, String>> it = and.entrySet().iterator();
        Map.Entry<Column, String> entry = null;

        while (it.hasNext()) {
            entry = it.next();

            // Each condition renders as the quoted column, the operator's text, then "? ", and its
            // value goes into parameters at that same position. For example, columns A and B give
            // "\"A\"<op>? AND \"B\"<op>? " with parameters [a, b].
            filter.append('"').append(entry.getKey().toString()).append('"')
                    .append(andOp.get(entry.getKey()).toString()).append("? ");
            parameters.add(entry.getValue());

            if (it.hasNext())
                filter.append("AND ");
        }

        if (!andFilter.isEmpty()) {
            if (filter.length() > 0)
                filter.append(" AND ");
            for (int i = 0; i < andFilter.size() - 1; i++) {
                // Calling the child's toString here refills the child's parameter list before the
                // next line reads it, so this order must stay.
                filter.append("(").append(andFilter.get(i).toString()).append(")");
                parameters.addAll(andFilter.get(i).getParameters());
                filter.append(" AND ");
            }
            filter.append("(").append(andFilter.get(andFilter.size() - 1).toString()).append(") ");
            parameters.addAll(andFilter.get(andFilter.size() - 1).getParameters());
        }

        if (!or.isEmpty()) {
            it = or.entrySet().iterator();
            if (filter.length() > 0)
                filter.append(" OR ");

            while (it.hasNext()) {
                entry = it.next();

                filter.append('"').append(entry.getKey().toString()).append('"')
                        .append(orOp.get(entry.getKey()).toString()).append("? ");
                parameters.add(entry.getValue());
                if (it.hasNext())
                    filter.append("OR ");
            }
        }

        if (!orFilter.isEmpty()) {
            if (filter.length() > 0)
                filter.append(" OR ");
            for (int i = 0; i < orFilter.size() - 1; i++) {
                filter.append("(").append(orFilter.get(i).toString()).append(")");
                parameters.addAll(orFilter.get(i).getParameters());
                filter.append(" OR ");
            }

            filter.append("(").append(orFilter.get(orFilter.size() - 1).toString()).append(") ");
            parameters.addAll(orFilter.get(orFilter.size() - 1).getParameters());
        }
        // The trailing space means even an empty filter returns " ", never an empty string.
        filter.append(" ");

        return filter.toString();
    }

    /**
     * Returns the internal list itself, filled by the last toString call.
     */
    public List<String> getParameters(){
        return parameters;
    };

}
