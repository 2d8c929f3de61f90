/*
 * Accumulates a JSON response object from typed payload entries and error flags, and adds an
 * isError summary when serialized. Error fields must be declared by name in the constructor, and
 * only declared ones can later be flagged. toJson reports an error when generic text is set or any
 * flag is true.
 */
package com.galnemex.remoteproxyrecorder.portalapi;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.HashMap;

// Handle and compose JSON responses in a consistent way (error handling)
public class JsonApiResponse
{
	private String genericErrorText = "";
	private final HashMap<String,Boolean> errorFieldMap = new HashMap<String,Boolean>();
	private final JsonObject responseObject = new JsonObject();
	
	
	public JsonApiResponse()
	{
		this(new String[0]);
	}
	
	
	/**
	 * Each name must end in Error: emailError is accepted, while email throws
	 * IllegalArgumentException. Every declared field starts unflagged.
	 */
	public JsonApiResponse(String[] errorFieldNames)
	{
		for(String errorFieldName : errorFieldNames)
		{
			if (errorFieldName.endsWith("Error") == false)
			{
				throw new IllegalArgumentException("Invalid errorFieldName, must ends with \"*Error\": "+errorFieldName);
			} // end_if
			errorFieldMap.put(errorFieldName, false);
		} // end_for
	}
	
	
	public void setGenericErrorText(String genericErrorText)
	{
		this.genericErrorText = genericErrorText;
	}
	
	
	public void setErrorFieldError(String fieldName)
	{
		// Flagging an undeclared name throws, which stops a misspelled field name from being
		// silently ignored.
		if (errorFieldMap.containsKey(fieldName) == false)
		{
			throw new RuntimeException("Undeclared error field \""+fieldName+"\"");
		} // end_if
		
		errorFieldMap.put(fieldName, true);
	}
	
	
	public boolean isError()
	{
		boolean isError = false;
		if (genericErrorText.length() > 0)
		{
			isError = true;
		}
		else
		{
			for(Boolean isFieldError : errorFieldMap.values())
			{
				if (isFieldError == true)
				{
					isError = true;
					break;
				} // end_if
			} // end_for
		} // end_if
		
		return isError;
	}
	
	
	public void addPayload(String name, String value)
	{
		// JsonObject.add appends without checking for an existing member of the same name, so
		// repeating a name yields duplicate keys.
		responseObject.add(name, value);
	}
	

	public void addPayload(String name, int value)
	{
		responseObject.add(name, value);
	}
	
	
	public void addPayload(String name, long value)
	{
		responseObject.add(name, value);
	}	

	
	public void addPayload(String name, boolean value)
	{
		responseObject.add(name, value);
	}		
	
	
	public void addPayload(String name, float value)
	{
		responseObject.add(name, value);
	}	
	
	
	public void addPayload(String name, JsonObject payloadObject)
	{
		responseObject.add(name, payloadObject);
	}	
	
	
	public void addPayload(String name, JsonArray payloadArray)
	{
		responseObject.add(name, payloadArray);
	}	
	
	
	public JsonObject toJson()
	{
		// Writes into and returns the internal object itself, not a copy. Error details are added
		// only when isError is true: with nameError flagged and mailError not, both appear with
		// their flags, alongside genericErrorText even when it is empty.
		boolean isError = isError();
		
		responseObject.add("isError", isError);
		
		if (isError == true)
		{
			responseObject.add("genericErrorText", genericErrorText);
			for(String key : errorFieldMap.keySet())
			{
				boolean value = errorFieldMap.get(key);
				responseObject.add(key, value);
			}	// end_for
		} // end_if
		
		return responseObject;
	}
}
