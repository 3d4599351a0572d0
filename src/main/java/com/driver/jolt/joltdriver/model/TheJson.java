package com.driver.jolt.joltdriver.model;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a response with status, messages, document expiry dates and AWS keys. Each JSON
 * key equals the field name, so "AWS_KEY" and "AWS_SECRET_KEY" must arrive in exactly that case.
 */
public class TheJson {
    @Expose
    private String status;
    @Expose
    private Data data;
    @Expose
    private String messages;
    /**
     * Expiry dates stay as the raw text from the response. Nothing here parses or checks them, and
     * an absent key leaves null.
     */
    @Expose
    private String insuranceexpiration;
    @Expose
    private String registrationexpiration;
    @Expose
    private String licenseexpiration;

    /**
     * AWS Key.
     * */
    @Expose
    private String AWS_KEY;

    /**
     * AWS SECRET KEY.
     * */
    @Expose
    private String AWS_SECRET_KEY;


    /**
     *
     * @return
     * The AWS_KEY
     */
    public String getAWS_KEY() {
        // Null when the response lacks the key. Nothing here rejects an empty value.
        return AWS_KEY;
    }

    /**
     *
     * @param AWS_KEY
     * The AWS_KEY
     */
    public void setAWS_KEY(String AWS_KEY) {
        this.AWS_KEY = AWS_KEY;
    }

    /**
     *
     * @return
     * The AWS_SECRET_KEY
     */
    public String getAWS_SECRET_KEY() {
        return AWS_SECRET_KEY;
    }

    /**
     *
     * @param AWS_SECRET_KEY
     * The AWS_SECRET_KEY
     */
    public void setAWS_SECRET_KEY(String AWS_SECRET_KEY) {
        this.AWS_SECRET_KEY = AWS_SECRET_KEY;
    }


    /**
     *
     * @return
    The status
     */
    public String getStatus() {
        return status;
    }

    /**
     *
     * @param status
    The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     *
     * @return
    The data
     */
    public Data getData() {
        return data;
    }

    /**
     *
     * @param data
    The data
     */
    public void setData(Data data) {
        this.data = data;
    }

    /**
     *
     * @return
    The messages
     */
    public String getMessages() {
        return messages;
    }

    /**
     *
     * @param messages
    The messages
     */
    public void setMessages(String messages) {
        this.messages = messages;
    }
    /**
     *
     * @return
     The insuranceexpiration
     */
    public String getInsuranceExpiration() {
        return insuranceexpiration;
    }

    /**
     *
     * @param insuranceExpiration
     The insuranceexpiration
     */
    public void setInsuranceExpiration(String insuranceExpiration) {
        this.insuranceexpiration = insuranceExpiration;
    }


    /**
     *
     * @return
     The registrationexpiration
     */
    public String getRegistrationExpiration() {
        return registrationexpiration;
    }

    /**
     *
     * @param RegistrationExpiration
     The registrationexpiration
     */
    public void setRegistrationExpiration(String RegistrationExpiration) {
        this.registrationexpiration = RegistrationExpiration;
    }

    /**
     *
     * @return
     The licenseexpiration
     */
    public String getLicenseExpiration() {
        return licenseexpiration;
    }

    /**
     *
     * @param LicenseExpiration
     The licenseexpiration
     */
    public void setLicenseExpiration(String LicenseExpiration) {
        this.licenseexpiration = LicenseExpiration;
    }


}
