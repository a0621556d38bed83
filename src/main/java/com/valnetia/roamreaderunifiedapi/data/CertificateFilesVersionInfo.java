/*
 * Groups the version data of seven files and the descriptions of four certificates into one
 * Serializable value. Instances come only from the nested Builder. Each Builder method hands its
 * raw string to FileVersionInfo.newInstance or CertificateInfo.newInstance and stores the result
 * in a private scratch instance. build() then copies those eleven references into a new object.
 * toString nests each non-null member's own JSON text under the matching key constant, while
 * equals and hashCode both cover all eleven fields and treat null as a value of its own.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, so Java serialization of an instance succeeds only when every non-null
 * field's type is serializable too; CertificateInfo implements Serializable.
 */
public class CertificateFilesVersionInfo implements Serializable {

    /**
     * JSON keys used by toString; each constant pairs with the field of the same stem, and the
     * output holds a key only when that field is non-null.
     */
    public static final String FLRC_VERSION = "flrc_version";
    public static final String FSRC_VERSION = "fsrc_version";
    public static final String ALRC_VERSION = "alrc_version";
    public static final String ASRC_VERSION = "asrc_version";
    public static final String BRC_VERSION = "brc_version";
    public static final String ERC_VERSION = "erc_version";
    public static final String TARC_VERSION = "tarc_version";
    public static final String IMS_ROOT_CA = "ims_root_ca";
    public static final String RKMS_SIGNING_CERTIFICATE = "rkms_signing_certificate";
    public static final String RKMS_ENCRYPTION_CERTIFICATE = "rkms_encryption_certificate";
    public static final String CUSTOMER_CERTIFICATE = "customer_certificate";

    /**
     * The seven FileVersionInfo fields and four CertificateInfo fields each stay null when the
     * Builder never set them; toString, hashCode and equals all accept that.
     */
    private FileVersionInfo flrcVersion;
    private FileVersionInfo fsrcVersion;
    private FileVersionInfo alrcVersion;
    private FileVersionInfo asrcVersion;
    private FileVersionInfo brcVersion;
    private FileVersionInfo ercVersion;
    private FileVersionInfo tarcVersion;
    private CertificateInfo imsRootCa;
    private CertificateInfo rkmsSigningCertificate;
    private CertificateInfo rkmsEncryptionCertificate;
    private CertificateInfo customerCertificate;

    /**
     * Private, so outside code has to go through the Builder; the Builder uses this empty form as
     * a mutable holder for the values it collects.
     */
    private CertificateFilesVersionInfo() {
    }

    public FileVersionInfo getFlrcVersion() {
        return flrcVersion;
    }

    public void setFlrcVersion(FileVersionInfo flrcVersion) {
        this.flrcVersion = flrcVersion;
    }

    public FileVersionInfo getFsrcVersion() {
        return fsrcVersion;
    }

    public void setFsrcVersion(FileVersionInfo fsrcVersion) {
        this.fsrcVersion = fsrcVersion;
    }

    public FileVersionInfo getAlrcVersion() {
        return alrcVersion;
    }

    public void setAlrcVersion(FileVersionInfo alrcVersion) {
        this.alrcVersion = alrcVersion;
    }

    public FileVersionInfo getAsrcVersion() {
        return asrcVersion;
    }

    public void setAsrcVersion(FileVersionInfo asrcVersion) {
        this.asrcVersion = asrcVersion;
    }

    public FileVersionInfo getBrcVersion() {
        return brcVersion;
    }

    public void setBrcVersion(FileVersionInfo brcVersion) {
        this.brcVersion = brcVersion;
    }

    public FileVersionInfo getErcVersion() {
        return ercVersion;
    }

    public void setErcVersion(FileVersionInfo ercVersion) {
        this.ercVersion = ercVersion;
    }

    public FileVersionInfo getTarcVersion() {
        return tarcVersion;
    }

    public void setTarcVersion(FileVersionInfo tarcVersion) {
        this.tarcVersion = tarcVersion;
    }

    public CertificateInfo getImsRootCa() {
        return imsRootCa;
    }

    public void setImsRootCa(CertificateInfo imsRootCa) {
        this.imsRootCa = imsRootCa;
    }

    public CertificateInfo getRkmsSigningCertificate() {
        return rkmsSigningCertificate;
    }

    public void setRkmsSigningCertificate(CertificateInfo rkmsSigningCertificate) {
        this.rkmsSigningCertificate = rkmsSigningCertificate;
    }

    public CertificateInfo getRkmsEncryptionCertificate() {
        return rkmsEncryptionCertificate;
    }

    public void setRkmsEncryptionCertificate(CertificateInfo rkmsEncryptionCertificate) {
        this.rkmsEncryptionCertificate = rkmsEncryptionCertificate;
    }

    public CertificateInfo getCustomerCertificate() {
        return customerCertificate;
    }

    public void setCustomerCertificate(CertificateInfo customerCertificate) {
        this.customerCertificate = customerCertificate;
    }

    /**
     * Builds the result by parsing each member's toString back into a JSONObject, so each member
     * must print JSON object text; CertificateInfo does. Null members produce no key, so an
     * instance with every field null prints {}.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (flrcVersion != null) {
                json.put(FLRC_VERSION, new JSONObject(flrcVersion.toString()));
            }
            if (fsrcVersion != null) {
                json.put(FSRC_VERSION, new JSONObject(fsrcVersion.toString()));
            }
            if (alrcVersion != null) {
                json.put(ALRC_VERSION, new JSONObject(alrcVersion.toString()));
            }
            if (asrcVersion != null) {
                json.put(ASRC_VERSION, new JSONObject(asrcVersion.toString()));
            }
            if (brcVersion != null) {
                json.put(BRC_VERSION, new JSONObject(brcVersion.toString()));
            }
            if (ercVersion != null) {
                json.put(ERC_VERSION, new JSONObject(ercVersion.toString()));
            }
            if (tarcVersion != null) {
                json.put(TARC_VERSION, new JSONObject(tarcVersion.toString()));
            }
            if (imsRootCa != null) {
                json.put(IMS_ROOT_CA, new JSONObject(imsRootCa.toString()));
            }
            if (rkmsSigningCertificate != null) {
                json.put(RKMS_SIGNING_CERTIFICATE, new JSONObject(rkmsSigningCertificate.toString()));
            }
            if (rkmsEncryptionCertificate != null) {
                json.put(RKMS_ENCRYPTION_CERTIFICATE, new JSONObject(rkmsEncryptionCertificate.toString()));
            }
            if (customerCertificate != null) {
                json.put(CUSTOMER_CERTIFICATE, new JSONObject(customerCertificate.toString()));
            }
        } catch (JSONException e) {
            // If a member's text is not a JSON object, the JSONException skips all remaining puts;
            // the stack trace is printed and the keys added before the failure are still returned.
            e.printStackTrace();
        }
        // Turns every escaped slash \/ in the serialized text back into a plain /, so a value
        // serialized as a\/b comes out as a/b.
        return json.toString().replace("\\/", "/");
    }

    /**
     * Folds the same eleven fields that equals compares, in declaration order, with multiplier 31
     * and 0 for a null field. Objects that equals accepts therefore get the same hash, as long as
     * the member types keep their own equals and hashCode in step. Reordering these lines changes
     * every hash value.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((flrcVersion == null) ? 0 : flrcVersion.hashCode());
        result = prime * result + ((fsrcVersion == null) ? 0 : fsrcVersion.hashCode());
        result = prime * result + ((alrcVersion == null) ? 0 : alrcVersion.hashCode());
        result = prime * result + ((asrcVersion == null) ? 0 : asrcVersion.hashCode());
        result = prime * result + ((brcVersion == null) ? 0 : brcVersion.hashCode());
        result = prime * result + ((ercVersion == null) ? 0 : ercVersion.hashCode());
        result = prime * result + ((tarcVersion == null) ? 0 : tarcVersion.hashCode());
        result = prime * result + ((imsRootCa == null) ? 0 : imsRootCa.hashCode());
        result = prime * result + ((rkmsSigningCertificate == null) ? 0 : rkmsSigningCertificate.hashCode());
        result = prime * result + ((rkmsEncryptionCertificate == null) ? 0 : rkmsEncryptionCertificate.hashCode());
        result = prime * result + ((customerCertificate == null) ? 0 : customerCertificate.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal. Fields are
     * then compared one by one: two nulls match, a null and a non-null don't, and two non-nulls
     * defer to the member's equals. The first mismatch returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CertificateFilesVersionInfo other = (CertificateFilesVersionInfo) obj;
        if (flrcVersion == null) {
            if (other.flrcVersion != null)
                return false;
        } else if (!flrcVersion.equals(other.flrcVersion))
            return false;
        if (fsrcVersion == null) {
            if (other.fsrcVersion != null)
                return false;
        } else if (!fsrcVersion.equals(other.fsrcVersion))
            return false;
        if (alrcVersion == null) {
            if (other.alrcVersion != null)
                return false;
        } else if (!alrcVersion.equals(other.alrcVersion))
            return false;
        if (asrcVersion == null) {
            if (other.asrcVersion != null)
                return false;
        } else if (!asrcVersion.equals(other.asrcVersion))
            return false;
        if (brcVersion == null) {
            if (other.brcVersion != null)
                return false;
        } else if (!brcVersion.equals(other.brcVersion))
            return false;
        if (ercVersion == null) {
            if (other.ercVersion != null)
                return false;
        } else if (!ercVersion.equals(other.ercVersion))
            return false;
        if (tarcVersion == null) {
            if (other.tarcVersion != null)
                return false;
        } else if (!tarcVersion.equals(other.tarcVersion))
            return false;
        if (imsRootCa == null) {
            if (other.imsRootCa != null)
                return false;
        } else if (!imsRootCa.equals(other.imsRootCa))
            return false;
        if (rkmsSigningCertificate == null) {
            if (other.rkmsSigningCertificate != null)
                return false;
        } else if (!rkmsSigningCertificate.equals(other.rkmsSigningCertificate))
            return false;
        if (rkmsEncryptionCertificate == null) {
            if (other.rkmsEncryptionCertificate != null)
                return false;
        } else if (!rkmsEncryptionCertificate.equals(other.rkmsEncryptionCertificate))
            return false;
        if (customerCertificate == null) {
            if (other.customerCertificate != null)
                return false;
        } else if (!customerCertificate.equals(other.customerCertificate))
            return false;
        return true;
    }

    /**
     * Collects values in a private instance of the outer class. Each method returns the builder
     * for chaining, and calling the same method twice keeps only the last value.
     */
    public static class Builder {

        /**
         * Scratch instance that lives for the builder's whole life. build() copies its references,
         * so a later Builder call replaces a reference here without touching objects already
         * built.
         */
        private CertificateFilesVersionInfo info = new CertificateFilesVersionInfo();

        public Builder() {
        }

        /**
         * The string is parsed by FileVersionInfo.newInstance right away, so any exception from
         * that factory surfaces in this call rather than in build().
         */
        public Builder flrcVersion(String version) {
            info.setFlrcVersion(FileVersionInfo.newInstance(version));
            return this;
        }

        public Builder fsrcVersion(String version) {
            info.setFsrcVersion(FileVersionInfo.newInstance(version));
            return this;
        }

        public Builder alrcVersion(String version) {
            info.setAlrcVersion(FileVersionInfo.newInstance(version));
            return this;
        }

        public Builder asrcVersion(String version) {
            info.setAsrcVersion(FileVersionInfo.newInstance(version));
            return this;
        }

        public Builder brcVersion(String version) {
            info.setBrcVersion(FileVersionInfo.newInstance(version));
            return this;
        }

        public Builder ercVersion(String version) {
            info.setErcVersion(FileVersionInfo.newInstance(version));
            return this;
        }

        public Builder tarcVersion(String version) {
            info.setTarcVersion(FileVersionInfo.newInstance(version));
            return this;
        }

        /**
         * The string goes straight to CertificateInfo.newInstance, which splits it on ';' into
         * common name, oid and date. A null string fails there with a NullPointerException.
         */
        public Builder imsRootCa(String certificate) {
            info.setImsRootCa(CertificateInfo.newInstance(certificate));
            return this;
        }

        public Builder rkmsSigningCertificate(String certificate) {
            info.setRkmsSigningCertificate(CertificateInfo.newInstance(certificate));
            return this;
        }

        public Builder rkmsEncryptionCertificate(String certificate) {
            info.setRkmsEncryptionCertificate(CertificateInfo.newInstance(certificate));
            return this;
        }

        public Builder customerCertificate(String certificate) {
            info.setCustomerCertificate(CertificateInfo.newInstance(certificate));
            return this;
        }

        /**
         * May be called more than once; each call yields a new object holding the builder's
         * current references.
         */
        public CertificateFilesVersionInfo build() {
            return new CertificateFilesVersionInfo(this);
        }
    }

    /**
     * Copies references only, so the built object and the builder's scratch instance point at the
     * same FileVersionInfo and CertificateInfo objects.
     */
    private CertificateFilesVersionInfo(Builder builder) {
        this.flrcVersion = builder.info.getFlrcVersion();
        this.fsrcVersion = builder.info.getFsrcVersion();
        this.alrcVersion = builder.info.getAlrcVersion();
        this.asrcVersion = builder.info.getAsrcVersion();
        this.brcVersion = builder.info.getBrcVersion();
        this.ercVersion = builder.info.getErcVersion();
        this.tarcVersion = builder.info.getTarcVersion();
        this.imsRootCa = builder.info.getImsRootCa();
        this.rkmsSigningCertificate = builder.info.getRkmsSigningCertificate();
        this.rkmsEncryptionCertificate = builder.info.getRkmsEncryptionCertificate();
        this.customerCertificate = builder.info.getCustomerCertificate();
    }
}
