package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase Storage's StorageMetadata (custom metadata only). */
public class StorageMetadata {
    /**
     * Only custom metadata exists; Firebase's Builder also sets content type.
     */
    final Map<String, String> custom = new HashMap<>();

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setCustomMetadata(String key, String value) {
            metadata.custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
