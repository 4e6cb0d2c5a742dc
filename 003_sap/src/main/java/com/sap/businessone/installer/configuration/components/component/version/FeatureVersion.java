/*
 * Holds a five-part version (major, minor, db version, patch, hotfix) in which -1 marks an unset
 * part. Instances are built from package or installer file names, from DB and ODSLD strings, from
 * the first line of RpmUtils.info output, or from a Version. Most of these paths end in
 * readFromFileName. readFromRPM and readFromMsi first look in a directory for the single matching
 * file and cut its version segment out of the name. Ordering goes field by field, and equals,
 * isEmpty and toString all rely on compareTo or the field values.
 */
package com.sap.businessone.installer.configuration.components.component.version;

import com.sap.businessone.installer.configuration.components.component.attribute.Platform;
import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.machine.access.shell.ReturnValue;
import com.sap.businessone.installer.utils.RpmUtils;
import com.sap.businessone.installer.wizard.InstallWizard;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class FeatureVersion implements Comparable<FeatureVersion>
{
    
    /**
     * EMPTY has all five parts at -1; isEmpty compares against it, so any instance with all parts
     * unset counts as empty, not only this object.
     */
    public static final FeatureVersion EMPTY = new FeatureVersion();
    public static final FeatureVersion V920_PL05 = new FeatureVersion(9, 20, 150, 5, 0);

    
    public static final FeatureVersion V901_PL00 = new FeatureVersion(9, 1, 0, 0, 0);
    public static final FeatureVersion V901_PL01 = new FeatureVersion(9, 1, 0, 1, 0);
    public static final FeatureVersion V901_PL02 = new FeatureVersion(9, 1, 0, 2, 0);
    public static final FeatureVersion V901_PL03 = new FeatureVersion(9, 1, 0, 3, 0);
    public static final FeatureVersion V901_PL04 = new FeatureVersion(9, 1, 4, 4, 0);
    public static final FeatureVersion V901_PL09 = new FeatureVersion(9, 2, 1, 9, 0);
    public static final FeatureVersion V901_PL10 = new FeatureVersion(9, 2, 2, 10, 0);
    public static final FeatureVersion V901_PL11 = new FeatureVersion(9, 2, 3, 11, 0);

    public static final FeatureVersion V901_PL12 = new FeatureVersion(9, 2, 220, 12, 0);
    public static final FeatureVersion V901_PL13 = new FeatureVersion(9, 2, 230, 13, 0);
    public static final FeatureVersion V901_PL14 = new FeatureVersion(9, 2, 240, 14, 0);

    public static final FeatureVersion V920_PL00 = new FeatureVersion(9, 20, 0, 0, 0);
    public static final FeatureVersion V930_PL00 = new FeatureVersion(9, 30, 0, 0, 0);
    /**
     * Alias of the same instance as V920_PL05, so equals and identity both hold between them.
     */
    public static final FeatureVersion V920_HA = V920_PL05;

    /**
     * Each part stays -1 when the source did not supply it; compareTo therefore ranks an unset
     * part below 0.
     */
    private int majorVersion;
    private int minorVersion;
    private int dbVersion;
    private int patchNo;
    private int hotfixNo;

    public FeatureVersion (final int aMajor, final int aMinor, final int aDbv, final int aPatch, final int aHF)
    {
        majorVersion = aMajor;
        minorVersion = aMinor;
        dbVersion = aDbv;
        patchNo = aPatch;
        hotfixNo = aHF;
    }

    public FeatureVersion ()
    {
        this(-1, -1, -1, -1, -1);
    }

    /**
     * Missing positions become -1 and positions past index 4 are ignored, e.g. Version [9,20]
     * gives 9, 20, -1, -1, -1.
     */
    public FeatureVersion (final Version version)
    {
        majorVersion = version.get(0, -1);
        minorVersion = version.get(1, -1);
        dbVersion = version.get(2, -1);
        patchNo = version.get(3, -1);
        hotfixNo = version.get(4, -1);
    }

    public final boolean isEmpty()
    {
        return this.compareTo(EMPTY) == 0;
    }

    /**
     * Each rule must match the whole string, except the last one, which finds the version anywhere
     * in the text; a later match overwrites an earlier one, and input matching none stays empty. A
     * digit run too long for int makes Integer.parseInt throw NumberFormatException.
     */
    public static FeatureVersion readFromFileName (final String aFileVersion)
    {
        final FeatureVersion result = new FeatureVersion();

        if (aFileVersion == null || aFileVersion.isEmpty())
        {
            return result;
        }

        // Package form: "9.2015005-1" splits into major 9, minor 20, db 150, patch 5, hotfix 1,
        // using the fixed widths of two, three and two digits.
        final String rpmRegExp = "(\\d+)\\.(\\d\\d)(\\d\\d\\d)(\\d\\d)\\-(\\d+)";
        if (aFileVersion.matches(rpmRegExp))
        {
            result.majorVersion = Integer.parseInt(aFileVersion.replaceAll(rpmRegExp, "$1"));
            result.minorVersion = Integer.parseInt(aFileVersion.replaceAll(rpmRegExp, "$2"));
            result.dbVersion = Integer.parseInt(aFileVersion.replaceAll(rpmRegExp, "$3"));
            result.patchNo = Integer.parseInt(aFileVersion.replaceAll(rpmRegExp, "$4"));
            result.hotfixNo = Integer.parseInt(aFileVersion.replaceAll(rpmRegExp, "$5"));
        }

        // Dotted installer form: "9.20.150.05.1" gives the same five values.
        final String msiRegExp = "(\\d+)\\.(\\d\\d)\\.(\\d\\d\\d)\\.(\\d\\d)\\.(\\d+)";
        if (aFileVersion.matches(msiRegExp))
        {
            result.majorVersion = Integer.parseInt(aFileVersion.replaceAll(msiRegExp, "$1"));
            result.minorVersion = Integer.parseInt(aFileVersion.replaceAll(msiRegExp, "$2"));
            result.dbVersion = Integer.parseInt(aFileVersion.replaceAll(msiRegExp, "$3"));
            result.patchNo = Integer.parseInt(aFileVersion.replaceAll(msiRegExp, "$4"));
            result.hotfixNo = Integer.parseInt(aFileVersion.replaceAll(msiRegExp, "$5"));
        }

        final String msiRegExp2 = "(\\d+)\\.(\\d\\d)\\.(\\d\\d\\d)\\.(\\d\\d)(\\d)";
        if (aFileVersion.matches(msiRegExp2))
        {
            result.majorVersion = Integer.parseInt(aFileVersion.replaceAll(msiRegExp2, "$1"));
            result.minorVersion = Integer.parseInt(aFileVersion.replaceAll(msiRegExp2, "$2"));
            result.dbVersion = Integer.parseInt(aFileVersion.replaceAll(msiRegExp2, "$3"));
            result.patchNo = Integer.parseInt(aFileVersion.replaceAll(msiRegExp2, "$4"));
            result.hotfixNo = Integer.parseInt(aFileVersion.replaceAll(msiRegExp2, "$5"));
        }

        // DOTALL and the leading lazy wildcard let this match a version inside a longer multi-line
        // string, such as a file name with a prefix.
        final Pattern p = Pattern.compile(".*?(\\d+)\\.(\\d\\d)\\.(\\d\\d\\d)\\.(\\d\\d)(\\d).*", Pattern.DOTALL);
        final Matcher m = p.matcher(aFileVersion);

        if (m.find())
        {
            result.majorVersion = Integer.parseInt(m.group(1));
            result.minorVersion = Integer.parseInt(m.group(2));
            result.dbVersion = Integer.parseInt(m.group(3));
            result.patchNo = Integer.parseInt(m.group(4));
            result.hotfixNo = Integer.parseInt(m.group(5));
        }

        return result;
    }

    /**
     * Each regex group fills one part in order. A group that is absent or not a number becomes 0
     * through Version.parse, and no match gives an empty instance.
     */
    public static FeatureVersion parse (final String value, final Pattern pattern)
    {
        return Version.parse(value, pattern).map(FeatureVersion::new).orElseGet(FeatureVersion::new);
    }

    public static FeatureVersion fromODSLD (final String value)
    {
        // Searches the text rather than matching it whole. For example, "9.30.SP01.PL05" yields
        // major 9, minor 30, db 1 from the SP number, patch 5, and hotfix -1.
        final Pattern pattern = Pattern.compile("(\\d+)\\.(\\d\\d)\\.SP(\\d\\d)\\.PL(\\d\\d)");
        return parse(value, pattern);
    }

    /**
     * Requires exactly six digits, one for major, two for minor and three for db, e.g. "920150"
     * gives 9.20.150; any other length returns an empty instance.
     */
    public static FeatureVersion fromDB (final String anDBVersion)
    {
        final FeatureVersion result = new FeatureVersion();

        if (anDBVersion == null || anDBVersion.isEmpty())
        {
            return result;
        }

        final String regExp = "(\\d)(\\d\\d)(\\d\\d\\d)";
        if (!anDBVersion.matches(regExp))
        {
            return result;
        }

        result.majorVersion = Integer.parseInt(anDBVersion.replaceAll(regExp, "$1"));
        result.minorVersion = Integer.parseInt(anDBVersion.replaceAll(regExp, "$2"));
        result.dbVersion = Integer.parseInt(anDBVersion.replaceAll(regExp, "$3"));
        result.patchNo = -1;
        result.hotfixNo = -1;

        return result;
    }

    /**
     * The key is put into the regex without quoting, so any regex syntax in it takes effect. A
     * matching name looks like "<key>-9.2015005-1.x86_64.rpm", whose second group "9.2015005-1" is
     * handed to readFromFileName.
     */
    public static FeatureVersion readFromRPM (final InstallWizard aWizard, final String aPath, final String aFeatKey)
    {
        if (aPath == null)
        {
            throw new IllegalArgumentException("Path to file not provided!");
        }

        if (aFeatKey == null || aFeatKey.trim().isEmpty())
        {
            throw new IllegalArgumentException("Feature key not provided!");
        }

        final String pattern = String.format("(%s)-(\\d+\\.\\d+\\-\\d+)\\.x86_64\\.rpm", aFeatKey);
        return readFromFileSystem(aWizard.getMachine().accessFilesystem().getFile(aPath), Pattern.compile(pattern));
    }

    private static FeatureVersion readFromFileSystem (final File aRootDir, final Pattern aFilePattern)
    {
        // Throws when the path is not a directory, so callers must pass an existing folder rather
        // than a file.
        if (!aRootDir.isDirectory())
        {
            throw new IllegalArgumentException(String.format("[%s] is not directory!", aRootDir.getPath()));
        }

        final File[] matchingFile = aRootDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept (final File aPathName)
            {
                return aFilePattern.matcher(aPathName.getName()).matches();
            }
        });

        // More than one match throws rather than choosing one, while no match returns an empty
        // version.
        if (matchingFile.length > 1)
        {
            throw new IllegalArgumentException(String.format("Directory [%s] contains multiple files matching the pattern!", aRootDir.getPath()));
        }

        if (matchingFile.length == 0)
        {
            return new FeatureVersion();
        }

        final String fileName = matchingFile[0].getName();
        // The name matches the pattern as a whole, so replacing with $2 leaves only the version
        // group.
        return readFromFileName(fileName.replaceAll(aFilePattern.pattern(), "$2"));
    }

    public static FeatureVersion readFromMsi (final InstallWizard aWizard, final String aPath, final String aProduct, final Platform aPlatform)
    {
        if (aPath == null)
        {
            throw new IllegalArgumentException("Path to file not provided!");
        }

        if (aProduct == null || aProduct.trim().isEmpty())
        {
            throw new IllegalArgumentException("MsiFeature product not provided!");
        }

        // Names look like "<product>-9.20.150.05.1.x64.msi"; the pattern accepts any digit widths,
        // but readFromFileName needs 2, 3 and 2 digits, so "9.2.150.05.1" ends up empty.
        final String pattern = String.format("(%s)-(\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+)\\.%s\\.msi", aProduct, aPlatform.getPlatformKey());
        return readFromFileSystem(aWizard.getMachine().accessFilesystem().getFile(aPath), Pattern.compile(pattern));
    }

    public static FeatureVersion readFromSystem (final Machine aMachine, final String anFeatKey)
    {

        // Any non-zero exit code is treated as not installed and gives an empty version.
        final ReturnValue result = RpmUtils.info(aMachine, anFeatKey);
        if (!result.hasCode(0))
        {
            return new FeatureVersion();
        }

        final String installedName = result.getOutputLine(0);
        // Group 6 is the version-release part; for "B1ServerTools-9.2015005-1.x86_64" it yields
        // "9.2015005-1". A line that does not match is left unchanged and is then parsed only by
        // readFromFileName's own rules.
        final String version = "((BOD){0,1}(B1){0,1}(Server){0,1}(Tools){0,1}.*)-(\\d+\\.\\d+\\-\\d+)(\\.x86_64){0,1}";

        final String featureVersion = installedName.replaceAll(version, "$6").trim();
        return readFromFileName(featureVersion);
    }

    @Override
    public final String toString ()
    {
        // Examples: 9, 20, 150, 5, 1 prints "9.20.150 PL05 HF01". Hotfix 0 or -1 is omitted, and
        // patch -1 drops the PL part, so the result of fromDB prints "9.20.150".
        if (isEmpty())
        {
            return "";
        }

        final StringBuilder result = new StringBuilder();
        result.append(String.format("%d.%02d.%03d", majorVersion, minorVersion, dbVersion));

        if (patchNo != -1)
        {
            result.append(String.format(" PL%02d", patchNo));
        }

        if (hotfixNo != 0 && hotfixNo != -1)
        {
            result.append(String.format(" HF%02d", hotfixNo));
        }

        return result.toString();
    }

    public final String toDBString ()
    {
        // Gives the six-digit form that fromDB reads back, e.g. "920150".
        return String.format("%d%02d%03d", majorVersion, minorVersion, dbVersion);
    }

    public final String toRPMString ()
    {
        // Produces the package form that readFromFileName's first rule parses, e.g. "9.2015005-1".
        return String.format("%d.%02d%03d%02d-%01d", majorVersion, minorVersion, dbVersion, patchNo, hotfixNo);
    }

    public final String toMSIString ()
    {
        // Produces the dotted form, e.g. "9.20.150.05.1".
        return String.format("%d.%02d.%03d.%02d.%01d", majorVersion, minorVersion, dbVersion, patchNo, hotfixNo);
    }

    public final Version toVersion ()
    {
        final List<Integer> values = Arrays.asList(majorVersion, minorVersion, dbVersion, patchNo, hotfixNo);

        // Takes the longest prefix that holds no -1, so 9, 20, 150, -1, -1 gives Version
        // [9,20,150]; a -1 in major gives an empty Version even if later parts are set.
        return Stream.of(5, 4, 3, 2, 1)
                .map(index -> values.subList(0, index))
                .filter(sublist -> !sublist.contains(-1))
                .findFirst()
                .map(Version::new)
                .orElseGet(Version::new);
    }

    @Override
    public final boolean equals (final Object anObject)
    {
        if (anObject == this)
        {
            return true;
        }

        if (!(anObject instanceof FeatureVersion))
        {
            return false;
        }

        final FeatureVersion that = (FeatureVersion) anObject;
        // Equality is defined by compareTo, so it agrees with ordering.
        return this.compareTo(that) == 0;
    }

    @Override
    public final int hashCode ()
    {
        // Equal instances have identical fields and therefore identical strings, which keeps
        // hashCode consistent with equals.
        return toString().hashCode();
    }

    @Override
    public final int compareTo (final FeatureVersion anOther)
    {

        // Returns the first non-zero difference itself, not just its sign, e.g. 9.20 against 9.30
        // gives -10.
        final int results[] =
            {
                majorVersion - anOther.majorVersion,
                minorVersion - anOther.minorVersion,
                dbVersion - anOther.dbVersion,
                patchNo - anOther.patchNo,
                hotfixNo - anOther.hotfixNo };

        for (int result : results)
        {
            if (result != 0)
            {
                return result;
            }
        }

        return 0;
    }
}
