/*
 * Serializable entry describing one field shown in a layout: its source, its type, the text placed
 * before and after it, its position, the field to show and a column title. ShowLayout reads
 * fieldType and showField from each entry to gather referenced IDs and to validate rows.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.jsonutil.ShowFieldSerializer;

public class FieldLayout implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String fieldSource;

    private String fieldType;
    private String preText;
    private String backText;
    
    private int location;
    
	/**
	 * Jackson writes this value through ShowFieldSerializer. For dimension-group and condition
	 * types it holds an ID that ShowLayout converts with IDUtils.toLong.
	 */
	@JsonSerialize(using = ShowFieldSerializer.class)
    private String showField;
    
    private String title;// 列标题

	public String getFieldSource() {
		return fieldSource;
	}

	public void setFieldSource(String fieldSource) {
		this.fieldSource = fieldSource;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getPreText() {
		return preText;
	}

	public void setPreText(String preText) {
		this.preText = preText;
	}

	public String getBackText() {
		return backText;
	}

	public void setBackText(String backText) {
		this.backText = backText;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public String getShowField() {
		return showField;
	}

	public void setShowField(String showField) {
		this.showField = showField;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

   
}
