/*
 * Holds the settings that one deployment runs with: target schema, package id or zip path, scope,
 * mode, origin medium, language and compatible mode. Each shorter constructor passes its arguments
 * to the next longer one and fills in COMPANY scope, FULL mode, B1_DB medium, DEFAULT language and
 * OFF compatible mode, so all checks happen in the seven-argument constructor. The medium decides
 * whether the package argument goes into packageId or packageAbsPath, and the other field stays
 * null. Setters do not repeat the constructor's checks, and equality looks only at language,
 * medium, package id, package path and schema.
 */
package com.sap.businessone.model.renew.config;

/**
 * class wrapping configuration information for Deploy Service
 */
public class DeployConfig {
  private ModelLanguage language;
  private String packageId;
  private String schemaName;
  private String packageAbsPath;
  private OriginMedia medium;
  private DeployScope deployScope;
  // default compatibleMode is OFF
  private CompatibleMode compatibleMode;
  private DeployMode deployMode;
  private OperationType operationType;
  /**
   * Package id used when a non-zip deployment gets a null or empty id and the scope is not
   * PACKAGE.
   */
  private static final String DEFAULT_SAP_PACKAGE_ID = "1";

  public DeployConfig(String schemaName) {
    this(schemaName, DEFAULT_SAP_PACKAGE_ID);
  }

  public DeployConfig(String schemaName, String packageInfo) {
    this(schemaName, packageInfo, DeployScope.COMPANY, DeployMode.FULL);
  }

  public DeployConfig(String schemaName, String packageInfo,
      DeployScope scope, DeployMode mode) {
    this(schemaName, packageInfo, scope, mode, OriginMedia.B1_DB);
  }

  public DeployConfig(String schemaName, String packageInfo,
      DeployScope scope, DeployMode mode, OriginMedia medium) {
    this(schemaName, packageInfo, scope, mode, medium,
        ModelLanguage.DEFAULT, CompatibleMode.OFF);
  }

  /**
   * The only constructor that assigns fields; every other constructor ends here, and a null medium
   * is rejected before any field is set.
   */
  public DeployConfig(String schemaName, String packageInfo,
      DeployScope scope, DeployMode mode, OriginMedia medium,
      ModelLanguage language, CompatibleMode compatibleMode) {
    if (medium == null) {
      throw new IllegalArgumentException("OriginMedium can not be null");
    }
    this.medium = medium;
    this.schemaName = schemaName;
    this.deployScope = scope;
    // A null compatible mode becomes OFF here, while setCompatibleMode turns null into ON.
    if (compatibleMode != null) {
      this.compatibleMode = compatibleMode;
    } else {
      this.compatibleMode = CompatibleMode.OFF;
    }
    this.deployMode = mode;
    // For a zip package the argument is taken as a file path, packageId stays null, and neither
    // the empty check nor the scope check applies.
    if (medium == OriginMedia.ZIP_PACKAGE) {
      this.packageAbsPath = packageInfo;
    } else {
      // A null or empty id fails in PACKAGE scope because there is nothing to fall back on; any
      // other scope, including a null scope, gets the default id "1".
      if (packageInfo == null || "".equalsIgnoreCase(packageInfo)) {
        if (DeployScope.PACKAGE == scope) {
          throw new IllegalArgumentException(
              "package id can not be null in ["
                  + scope.name() + "] scope");
        }
        this.packageId = DEFAULT_SAP_PACKAGE_ID;
      } else {
        this.packageId = packageInfo;
      }
    }
    // The language is stored as given, so a null here stays null, whereas setLanguage turns null
    // into DEFAULT.
    this.language = language;
  }

  public ModelLanguage getLanguage() {
    return this.language;
  }

  public void setLanguage(ModelLanguage language) {
    if (language == null) {
      this.language = ModelLanguage.DEFAULT;
    } else {
      this.language = language;
    }
  }

  public String getPackageId() {
    return packageId;
  }

  public void setPackageId(String packageId) {
    this.packageId = packageId;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaname) {
    this.schemaName = schemaname;
  }

  public OriginMedia getMedium() {
    return medium;
  }

  public void setMedium(OriginMedia medium) {
    this.medium = medium;
  }

  public String getPackageAbsPath() {
    return packageAbsPath;
  }

  public void setPackageAbsPath(String packageAbsPath) {
    this.packageAbsPath = packageAbsPath;
  }

  public DeployScope getDeployScope() {
    return deployScope;
  }

  public void setDeployScope(DeployScope scope) {
    this.deployScope = scope;
  }

  public CompatibleMode getCompatibleMode() {
    return compatibleMode;
  }

  public void setCompatibleMode(CompatibleMode compatibleMode) {
    if (compatibleMode == null) {
      this.compatibleMode = CompatibleMode.ON;
    } else {
      this.compatibleMode = compatibleMode;
    }
  }

  public DeployMode getDeployMode() {
    return deployMode;
  }

  public void setDeployMode(DeployMode deployMode) {
    this.deployMode = deployMode;
  }

  public OperationType getOperationType() {
    return operationType;
  }

  /**
   * No constructor sets this field, so it is null until this setter is called.
   */
  public void setOperationType(OperationType operationType) {
    this.operationType = operationType;
  }

  /**
   * Mixes the same five fields that equals compares, using 31 as the multiplier and 0 for a null
   * field, so configs that are equal also hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result =
        prime * result + ((language == null) ? 0 : language.hashCode());
    result = prime * result + ((medium == null) ? 0 : medium.hashCode());
    result =
        prime * result
            + ((packageAbsPath == null) ? 0 : packageAbsPath.hashCode());
    result = prime * result + ((packageId == null) ? 0 : packageId.hashCode());
    result =
        prime * result
            + ((schemaName == null) ? 0 : schemaName.hashCode());
    return result;
  }

  /**
   * Two configs that differ only in scope, deploy mode, compatible mode or operation type count as
   * equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    DeployConfig other = (DeployConfig) obj;
    // Enum fields are compared by identity, which is enough because each enum constant is a single
    // instance.
    if (language != other.language) {
      return false;
    }
    if (medium != other.medium) {
      return false;
    }
    if (packageAbsPath == null) {
      if (other.packageAbsPath != null) {
        return false;
      }
    } else if (!packageAbsPath.equals(other.packageAbsPath)) {
      return false;
    }
    if (packageId == null) {
      if (other.packageId != null) {
        return false;
      }
    } else if (!packageId.equals(other.packageId)) {
      return false;
    }

    if (schemaName == null) {
      if (other.schemaName != null) {
        return false;
      }
    } else if (!schemaName.equals(other.schemaName)) {
      return false;
    }
    return true;
  }

}
