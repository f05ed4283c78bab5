/*
 * Carries an id, a subject and a list of integer error codes, set through the constructor or the
 * setters, and prints them as indented multi-line text from toString; the no-argument constructor
 * leaves every field unset.
 */
package com.sytetix.protocol.rest;

import java.util.Iterator;
import java.util.List;

/**
 * Response to a post feedback REST service
 * 
 * @see FeedbackListener
 */
public class FeedbackResponse {
	
    private int id;
    private List<Integer> errors;
    private String subject;
    
    public FeedbackResponse() {}

    public FeedbackResponse(int id, String subject, List<Integer> errors) {
        this.id = id;
        this.subject = subject;
        this.errors = errors;
    }

    /**
     * Protected, so a subclass can add its own fields to the text that toString wraps in the class
     * name and braces. Each code is followed by ", ", so codes 4 and 7 print as "4, 7, " on one
     * line.
     */
    protected void appendFieldsToString(StringBuffer buffer) {

        buffer.append("  id: ");
        buffer.append(id);
        buffer.append("\n");

        // The subject is printed under the label "url".
        buffer.append("  url: ");
        buffer.append(subject);
        buffer.append("\n");

        // The no-arg constructor leaves the errors list null; no codes are printed in that case.
        buffer.append("  errors: {\n ");
        if (errors != null)
        for (Iterator<Integer> e = errors.iterator(); e.hasNext();)
        {
        	Integer error = e.next();
            buffer.append(error + ", ");
        }
        buffer.append("\n}");
    }
    
	@Override
	public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName());
        buffer.append("{\n");
        appendFieldsToString(buffer);
        buffer.append("}");
        return buffer.toString();
	}

    /**
     * Reads and writes the id field.
     */
    public int getReqName() {
        return this.id;
    }

    public void setReqName(int id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
        
    /**
     * Returns the stored list itself, so changes to it show in later toString output.
     */
    public List<Integer> getDescription() {
        return errors;
    }
    
    public void setDescription(List<Integer> listErrors) {
        this.errors = listErrors;
    }

}
