package app.jalromex.core;

/**
 * What PolicyLogApi sends about the policy shown on this device: the device, the company legal
 * detail and the participant (null when there is none).
 */
public final class PolicyLogRequest {
    public final String deviceId;
    public final Integer companyLegalDetailId;
    public final Integer participantId;

    public PolicyLogRequest(String deviceId, Integer companyLegalDetailId, Integer participantId) {
        this.deviceId = deviceId;
        this.companyLegalDetailId = companyLegalDetailId;
        this.participantId = participantId;
    }
}
