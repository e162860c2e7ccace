package com.veldanix.classes;

/**
 * One row of a result list: a page's title, intro, image address and accuracy score.
 */
public class List_Result_Model {

    private final String title, extract, image, score;

    public List_Result_Model(String title, String extract, String image, String score) {
        this.title = title;
        this.extract = extract;
        this.image = image;
        this.score = score;
    }

    public String getTitle() {
        return title;
    }

    public String getExtract() {
        return extract;
    }

    public String getImage() {
        return image;
    }

    public String getScore() {
        return score;
    }
}
