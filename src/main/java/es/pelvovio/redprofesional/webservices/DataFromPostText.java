/*
 * Holds the result string Gson parses from the post call's JSON answer.
 */
package es.pelvovio.redprofesional.webservices;

public class DataFromPostText {

    private String result;

    public String getResult() {
        return result;
    }
}
