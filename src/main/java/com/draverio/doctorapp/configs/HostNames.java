/*
 * Holds the fixed host name strings that the app can point its server URLs at, plus a holder that
 * wraps one chosen host in an immutable field, and a marker annotation. JavaAppConfigs.setConfigs
 * tags its parameter with HostNameDef. It switches to plain http for every host here except the
 * five it lists.
 */
package com.draverio.doctorapp.configs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HostNames {

    /**
     * Set once by the constructor and never reassigned, since the field is final.
     */
    public final String hostName ;

    public static final String COM = "www.medbooking.example";
    public static final String COM_clinic3 = "site3.medbooking.example";
    public static final String COM_clinic4 = "site4.medbooking.example";
    public static final String APP_QC = "review.medbooking.example";
    public static final String P4Z = "gateway.medbooking.example";
    public static final String CLINIC_FRONT1_ORG = "web1.medbooking-net.example";
    public static final String CLINIC_AND_ORG = "mobile1.medbooking-net.example";
    public static final String CLINIC_AND_COM = "mobile1.medbooking.example";
    public static final String CLINIC_UUID_ORG = "ident.medbooking-net.example";
    public static final String CLINIC_IOS1_ORG = "handset1.medbooking-net.example";
    public static final String CLINIC2_ORG = "site2.medbooking-net.example";
    public static final String CLINIC3_ORG = "site3.medbooking-net.example";
    public static final String CLINIC5_ORG = "site5.medbooking-net.example";
    public static final String QC_ORG = "review-site.medbooking-net.example";
    public static final String QC_COM = "review-site.medbooking.example";
    public static final String CLINIC_UUID = "clinic.uuid";


    public HostNames(String hostName) {
        this.hostName = hostName;
    }


    /**
     * SOURCE retention drops the annotation at compile time. It only documents which strings
     * setConfigs expects and checks nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HostNameDef {}

}
