/*
 * Groups a team's animated-image and sticker options: three Boolean switches and a free-text
 * content rating, each set through a chained setter.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class TeamFunSettings implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization of this class stable when compatible field
     * changes are made. The sibling settings classes declare none, so the JVM computes theirs from
     * their structure.
     */
    private static final long serialVersionUID = -8462525985908418629L;

    private Boolean allowGiphy;

    /**
     * Kept as a String rather than an enum, so any rating value passes through unchecked.
     */
    private String giphyContentRating;

    private Boolean allowStickersAndMemes;

    /**
     * Null until set, which keeps it distinct from an explicit false.
     */
    private Boolean allowCustomMemes;

    public Boolean getAllowGiphy() {
        return allowGiphy;
    }

    public TeamFunSettings setAllowGiphy(Boolean allowGiphy) {
        this.allowGiphy = allowGiphy;
        return this;
    }

    public String getGiphyContentRating() {
        return giphyContentRating;
    }

    public TeamFunSettings setGiphyContentRating(String giphyContentRating) {
        this.giphyContentRating = giphyContentRating;
        return this;
    }

    public Boolean getAllowStickersAndMemes() {
        return allowStickersAndMemes;
    }

    public TeamFunSettings setAllowStickersAndMemes(Boolean allowStickersAndMemes) {
        this.allowStickersAndMemes = allowStickersAndMemes;
        return this;
    }

    public Boolean getAllowCustomMemes() {
        return allowCustomMemes;
    }

    public TeamFunSettings setAllowCustomMemes(Boolean allowCustomMemes) {
        this.allowCustomMemes = allowCustomMemes;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
