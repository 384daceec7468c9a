package com.britelin.pdom.collection;

/** Told by a {@link PDOMCollection} how far it has come building an index. */
public interface PDOMCollectionListener {

	/** Called after each document read for index indexName: done of total documents. */
	void indexProgress(String indexName, int done, int total);
}
