/*
 * Splits a list into consecutive batch-sized views; main prints the resulting sizes for a sample
 * list.
 */
package com.sap.businessone.sld.utils;

import java.util.LinkedList;
import java.util.List;

public class ListHelper {
    public static <T> List<List<T>> getSublists(List<T> sourceList, int batchSize) {
        List<List<T>> totalResult = new LinkedList<>();
        // A list no longer than batchSize is returned as the only element, itself and not a copy.
        if (sourceList.size() <= batchSize) {
            totalResult.add(sourceList);
            return totalResult;
        }
        // Each entry is a subList view of the source and the remainder goes last. For example,
        // 24469 items at 500 give 48 lists of 500 and one of 469, and an exact multiple ends with
        // an empty list.
        int count = sourceList.size() / batchSize;
        for (int i =0 ; i < count; i++) {
            List<T> subList = sourceList.subList(i*batchSize,i*batchSize + batchSize);
            totalResult.add(subList);
        }
        List<T> subList = sourceList.subList(count*batchSize, sourceList.size());
        totalResult.add(subList);
        return totalResult;
    }

    public static void main(String [] argv) {
        List<Integer> sourceList = new LinkedList<>();
        for (int i = 1; i < 24470; i++) {
            sourceList.add(i);
        }
        List<List<Integer>> resultList = ListHelper.getSublists(sourceList, 500);
        resultList.stream().forEach(sinList -> System.out.println(sinList.size()));
    }
}
