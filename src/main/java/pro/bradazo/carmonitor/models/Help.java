/*
 * Serializable tree of help content: themes hold questions, and questions hold pictures. factory
 * builds the whole tree from a JSON object with Gson, matching JSON keys to field names.
 */
package pro.bradazo.carmonitor.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Help implements Serializable {
    /**
     * The defaults are empty lists and strings, so fields missing from the JSON stay non-null,
     * while an explicit JSON null still replaces them.
     */
    private List<Theme> themes = new ArrayList<>();

    public List<Theme> getThemes() {
        return themes;
    }

    public static class Picture implements Serializable {

        private String picture = "";

        public String getPicture(){
            return picture;
        }

    }

    public static class Question implements Serializable {
        private String question = "";
        private String answer = "";
        private List<Picture> pictures = new ArrayList<>();

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }

        public List<Picture> getPictures() {
            return pictures;
        }
    }

    public static class Theme implements Serializable{
        private String title = "";
        private List<Question> questions = new ArrayList<>();

        public String getTitle() {
            return title;
        }
        public List<Question> getQuestions() {
            return questions;
        }
    }


    /**
     * A new Gson instance is created on each call; a JSON structure that does not match the fields
     * makes Gson throw.
     */
    public static Help factory(JsonObject jsonObject) {
        return new Gson().fromJson(jsonObject, Help.class);
    }

}
