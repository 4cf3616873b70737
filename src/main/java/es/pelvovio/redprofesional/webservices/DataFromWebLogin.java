/*
 * Holds the status code and result string Gson parses from login and token answers.
 */
package es.pelvovio.redprofesional.webservices;

public class DataFromWebLogin {

    private int status;
    private String result;

    public int getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }
}
