/*
 * Contract for storing and fetching raw metadata bytes under string keys.
 */
package com.melvatra.avro.decoder;

public interface MetadataStore {
    byte[] loadMetadata(String key);
    void saveMetadata(String key, byte[] metadata);
}
