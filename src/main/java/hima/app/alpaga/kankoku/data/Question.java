package hima.app.alpaga.kankoku.data;

import java.util.Date;
import java.util.List;

/**
 * Object created when a question is post to the market in the Firebase database
 */
public class Question extends Message {

    //list of responses to this question refrenced by the id of responses
    private final List<String> responses;
    //constructors
    public Question(String id, String user, String userName, String message, List<String> responses, final Date date) {
        // A question is always marked as read, and its text goes in the message field.
        super(id, user, userName, true, message, date);

        // The list is kept by reference, so later changes by the caller show here.
        this.responses = responses;
    }

    //getters
    public List<String> getResponses() {
        return responses;
    }
}
