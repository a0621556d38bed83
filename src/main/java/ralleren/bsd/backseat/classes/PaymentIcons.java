/*
 * Holds one payment icon's id, link and name as strings, each starting empty so its getter returns
 * "" until it is set.
 */
package ralleren.bsd.backseat.classes;

/**
 * One payment-type icon from API 33 (GetPaymentTypeIconLinks).
 */
public class PaymentIcons {

    /**
     * Values are copied in and out as given; nothing here fetches or checks the link.
     */
    private String iconID = "";
    private String iconLink = "";
    private String iconName = "";

    public String getIconID() {
        return iconID;
    }

    public void setIconID(String iconID) {
        this.iconID = iconID;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
