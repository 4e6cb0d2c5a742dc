/*
 * Holds an integer sequence of any length and compares it position by position, with missing
 * positions read as 0, so [9,20] equals [9,20,0]. hashCode drops trailing zeros to stay in line
 * with that equality. The parse methods build instances either from the groups of a regex or from
 * every digit run in a string.
 */
package com.sap.businessone.installer.configuration.components.component.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class Version implements Comparable<Version>
{
    private final List<Integer> data;

    public Version (List<Integer> anData)
    {
        // The given list is kept by reference, not copied; a null list throws
        // NullPointerException.
        this.data = Objects.requireNonNull(anData);
    }

    public Version (int... anData)
    {
        this(IntStream.of(anData).boxed().collect(Collectors.toList()));
    }

    public static Optional<Version> from (List<Integer> anData)
    {
        // An empty list gives Optional.empty, so from never yields an empty Version, though the
        // constructors allow one.
        return anData.isEmpty() ? Optional.empty() : Optional.of(new Version(anData));
    }

    public static Optional<Version> from (Integer... anData)
    {
        return from(Arrays.asList(anData));
    }

    public static Optional<Version> parse (final String aString, final Pattern aPattern)
    {
        // Uses find, so the pattern may match only part of the string; no match gives an empty
        // Optional.
        final Matcher matcher = aPattern.matcher(aString);
        if (!matcher.find())
        {
            return Optional.empty();
        }

        final List<Integer> data = new ArrayList<>();

        for (int i = 1; i <= matcher.groupCount(); i++)
        {
            try
            {
                data.add(Integer.valueOf(matcher.group(i)));
            }
            catch (final NumberFormatException ex)
            {
                // An absent group (null) or a number too large for int becomes 0 instead of
                // failing, which keeps the group count fixed.
                data.add(Integer.valueOf(0));
            }
        }

        return Optional.of(new Version(data));
    }

    public static Optional<Version> parse (final String aString)
    {
        // Collects every digit run, e.g. "v9.20.150 PL05" gives [9,20,150,5]; text with no digits
        // gives empty, and a digit run too long for int throws NumberFormatException here.
        final Pattern pattern = Pattern.compile("(\\d+)");
        final Matcher matcher = pattern.matcher(aString);
        final List<String> data = new ArrayList<>();
        while (matcher.find())
        {
            data.add(matcher.group(1));
        }
        return Version.from(data.stream().map(Integer::parseInt).collect(Collectors.toList()));
    }

    public boolean isEmpty ()
    {
        return data.isEmpty();
    }

    public int get (final int aIndex, final int anElse)
    {
        // Negative or too-large indexes give the fallback instead of throwing.
        final boolean contains = (aIndex >= 0) && (aIndex < data.size());
        return (contains) ? data.get(aIndex) : anElse;
    }

    public int get (final int anIndex)
    {
        return get(anIndex, 0);
    }

    public Version take (final int aNum)
    {
        // When shorter, this returns a subList view that still reads from the original list.
        return size() <= aNum ? new Version(data) : new Version(data.subList(0, aNum));
    }

    public int size ()
    {
        return data.size();
    }

    @Override
    public int compareTo (final Version anOther)
    {
        // @formatter:off
        return IntStream.range(0, Math.max(data.size(), anOther.data.size()))
                .map(index -> get(index) - anOther.get(index))
                .filter(diff -> diff != 0)
                .findFirst()
                .orElse(0);
        // @formatter:on
    }

    public boolean isGreaterThan (final Version anOther)
    {
        return compareTo(anOther) > 0;
    }

    public boolean isGreaterThanOrEqualTo (final Version anOther)
    {
        return compareTo(anOther) >= 0;
    }

    public boolean isLowerThan (final Version anOther)
    {
        return compareTo(anOther) < 0;
    }

    public boolean isLowerThanOrEqualTo (final Version anOther)
    {
        return compareTo(anOther) <= 0;
    }

    @Override
    public boolean equals (final Object anOther)
    {
        if (anOther == this)
        {
            return true;
        }

        if (!(anOther instanceof Version))
        {
            return false;
        }

        final Version other = (Version) anOther;
        return compareTo(other) == 0;
    }

    @Override
    public int hashCode ()
    {
        int end = data.size();
        // Trailing zeros are dropped so that [9,20,0] and [9,20] hash alike, as equals requires.
        while ((end > 0) && Integer.valueOf(0).equals(data.get(end - 1)))
        {
            end--;
        }
        return data.subList(0, end).hashCode();
    }

    @Override
    public String toString ()
    {
        return data.stream().map(String::valueOf).collect(Collectors.joining("."));
    }

    public String toString (final String aFormat)
    {
        // An empty version supplies ten zeros so formats with up to ten specifiers still work;
        // otherwise a format asking for more values than there are elements throws
        // MissingFormatArgumentException.
        final Object[] numbers = data.isEmpty() ? Stream.generate(() -> 0).limit(10).toArray() : data.toArray();
        return String.format(aFormat, numbers);
    }
}
