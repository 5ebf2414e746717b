/*
 * An immutable value holding two push flags, whether FCM is enabled and whether the Minevel FCM
 * key is used. Equality and hashing cover both flags. Instances come from the constructor or from
 * Builder.
 */
package com.minevel.internal.push;

public final class PushServiceParams {
    private final boolean enableFcm;
    private final boolean useMinevelFcmKey;

    public PushServiceParams(boolean enableFcm, boolean useMinevelFcmKey) {
        this.enableFcm = enableFcm;
        this.useMinevelFcmKey = useMinevelFcmKey;
    }

    public final boolean isEnableFcm() {
        return this.enableFcm;
    }

    public final boolean isUseMinevelFcmKey() {
        return this.useMinevelFcmKey;
    }

    @Override
    public String toString() {
        return "PushServiceParams(enableFcm=" + this.enableFcm + ", useMinevelFcmKey=" + this.useMinevelFcmKey + ')';
    }

    @Override
    public int hashCode() {
        // The hash is enableFcm*31 + useMinevelFcmKey, with each flag counted as 0 or 1. For
        // example (true,false) gives 31 and (false,true) gives 1, so all four combinations hash
        // differently.
        int enableFcmHash = this.enableFcm ? 1 : 0;
        if (enableFcmHash != 0) {
            enableFcmHash = 1;
        }

        int result = enableFcmHash * 31;
        int useMinevelFcmKeyHash = this.useMinevelFcmKey ? 1 : 0;
        if (useMinevelFcmKeyHash != 0) {
            useMinevelFcmKeyHash = 1;
        }

        return result + useMinevelFcmKeyHash;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference is equal at once; otherwise null or any other type is unequal, and
        // two instances are equal only if both flags match.
        if (this != other) {
            if (other instanceof PushServiceParams) {
                PushServiceParams that = (PushServiceParams) other;
                if (this.enableFcm != that.enableFcm) {
                    return false;
                }

                if (this.useMinevelFcmKey != that.useMinevelFcmKey) {
                    return false;
                }

                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    public static final class Builder {
        private boolean enableFcm;
        private boolean useMinevelFcmKey;

        public final PushServiceParams build() {
            return new PushServiceParams(this.enableFcm, this.useMinevelFcmKey);
        }

        /**
         * Choosing a key setting also turns FCM on, so build() gives enableFcm false only when
         * this setter was never called.
         */
        public final Builder setUseMinevelFcmKey(boolean useMinevelFcmKey) {
            this.enableFcm = true;
            this.useMinevelFcmKey = useMinevelFcmKey;
            return this;
        }
    }
}
