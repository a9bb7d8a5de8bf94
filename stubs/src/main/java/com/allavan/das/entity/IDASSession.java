/* Stand-in for the platform's DAS session: entity reads and writes on one JDBC connection. */
package com.allavan.das.entity;

import commonj.sdo.DataObject;

import java.util.List;

public interface IDASSession {

	List<DataObject> query(IDASCriteria criteria);

	/** The first row of the query, or null. */
	DataObject queryEntity(IDASCriteria criteria);

	/** Updates the row with the entity's primary key, or inserts it when there is none. */
	void saveEntity(DataObject entity);

	/** Deletes the row with the entity's primary key; null does nothing. */
	void deleteEntity(DataObject entity);

	/** Ends the session (the connection stays open for its owner); closing twice is fine. */
	void close();
}
