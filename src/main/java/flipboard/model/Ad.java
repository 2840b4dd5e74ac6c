package flipboard.model;

import java.util.List;

/**
 * An ad the ad service placed, with the addresses its verification vendors are told about it at.
 */
public class Ad {
    public int ad_id;
    public List<String> vendor_verification_scripts;
}
