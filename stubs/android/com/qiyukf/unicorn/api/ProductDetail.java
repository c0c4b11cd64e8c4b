/* Stand-in for QiYu Unicorn's ProductDetail (com.qiyukf.unicorn.api): not served by any registry; holds what it is given. */
package com.qiyukf.unicorn.api;

/**
 * Product card shown in the chat, made with {@link Builder}.
 */
public class ProductDetail {
    String title;
    String desc;
    String note;

    private ProductDetail() {
    }

    @Override
    public String toString() {
        return "ProductDetail{title=" + title + ", desc=" + desc + ", note=" + note + "}";
    }

    /**
     * Collects title, description and note.
     */
    public static class Builder {
        private final ProductDetail detail = new ProductDetail();

        public Builder() {
        }

        public Builder setTitle(String title) {
            detail.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            detail.desc = desc;
            return this;
        }

        public Builder setNote(String note) {
            detail.note = note;
            return this;
        }

        public ProductDetail build() {
            ProductDetail copy = new ProductDetail();
            copy.title = detail.title;
            copy.desc = detail.desc;
            copy.note = detail.note;
            return copy;
        }
    }
}
