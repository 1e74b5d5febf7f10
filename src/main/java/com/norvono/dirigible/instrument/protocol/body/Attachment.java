/*
 * Attachment is a plain mutable holder for five independent string properties (ID name, display
 * name, description, type description and content), each with a getter and setter and no checks.
 * The static constant holds the text "Attachment".
 */
package com.norvono.dirigible.instrument.protocol.body;

public class Attachment
{
	public static final String Attachment="Attachment";
		
	private String idName;
	private String displayName;
	private String description;
	private String typeDescription;
    private String content;
    
    /**
     * The accessor pair uses IDName, so bean introspection sees the property as IDName, not
     * idName.
     */
    public void setIDName(String idName){this.idName=idName;}
    public String getIDName(){return this.idName;}
    
    public void setDisplayName(String displayName){this.displayName=displayName;}
    public String getDisplayName(){return this.displayName;}
    
    public void setDescription(String description){this.description=description;}
    public String getDescription(){return this.description;}
    
    public void setTypeDescription(String typeDescription){this.typeDescription=typeDescription;}
    public String getTypeDescription(){return this.typeDescription;}
    
    public void setContent(String content){this.content=content;}
    public String getContent(){return this.content;}
}
