package unnamed;

/**
 * Three license states; LicenseManager treats only EXPIRED as blocking features.
 */
public enum LicenseState {
    TRIAL,
    LICENSED,
    EXPIRED
}
