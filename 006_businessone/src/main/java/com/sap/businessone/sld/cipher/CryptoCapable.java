package com.sap.businessone.sld.cipher;

/**
 * Marker of entity classes whose encrypted fields were enhanced by CryptoEnhancer: their raw
 * (encrypted) values are read through the generated "_get<Field>$impl" methods.
 */
public interface CryptoCapable {
}
