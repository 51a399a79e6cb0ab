package hima.app.alpaga.kankoku.data;

/**
 * Simple object Profile used in the Market
 */
public class Profile {

    //the id that is use by the database value can be Null
    private String id;

    //the Name of this profile, default is (*_*)
    private String name = "(*_*)";

    //the Id of this profile it can have any value that the user decides that can be shared with another user
    private String profileID = "";

    //the sex of this profile
    private String sex = "0";
    //the age of this profile
    private String age = "20";
    //the place of this profile
    private String place = "";
    //simple profile description
    private String profile = "";

    //constructors
    public Profile() {
    }

    //null profile
    public Profile(String id) {
        // Only the id is set, and the other fields keep their defaults; note that sex defaults to
        // "0" here but to "1" in Preferences.
        this.id = id;
    }

    //create a profile that can be used in the Market (question/response)
    public Profile(String id, String name, String profileID, String sex, String age, String place, String profile) {
        // Values are stored as given. A null replaces the default.
        this.id = id;
        this.name = name;
        this.profileID = profileID;
        this.sex = sex;
        this.age = age;
        this.place = place;
        this.profile = profile;
    }

    //getters
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfileID() {
        return profileID;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getPlace() {
        return place;
    }

    public String getProfile() {
        return profile;
    }
}
