/* Stand-in for QiYu Unicorn's ConsultSource (com.qiyukf.unicorn.api): not served by any registry; holds what it is given. */
package com.qiyukf.unicorn.api;

/**
 * Where a customer-service chat was opened from, and whom it goes to.
 */
public class ConsultSource {
    public String uri;
    public String title;
    public String custom;
    public ProductDetail productDetail;
    public long robotId;
    public long staffId;
    public long groupId;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }

    @Override
    public String toString() {
        return "ConsultSource{uri=" + uri + ", title=" + title + ", robotId=" + robotId
                + ", staffId=" + staffId + ", groupId=" + groupId + ", productDetail=" + productDetail + "}";
    }
}
