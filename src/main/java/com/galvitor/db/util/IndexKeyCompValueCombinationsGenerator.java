/*
 * Produces, for an OJAI Document, the arrays of index key component values to be stored for it,
 * with one slot for each index field path and each included field path. The generator builds one
 * IndexKeyComponentValueExtractor and hands it, with the list slot position and the array length,
 * to each Iterable it returns. Each iterator() call runs extractValues on that same extractor for
 * its document. When a slot holds a list, each element of the list yields its own array.
 */
package com.galvitor.db.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.ojai.Document;

public final class IndexKeyCompValueCombinationsGenerator {
	
	private final class IndexKeyComponentValueCombinationsIterator implements Iterator<Object[]> {
		
		private IndexKeyComponentValueExtractor ikcve_;
		private int valuesIteratorIdx_;
		private int maxSize_;
		private int i_;
		private int arrayIndex_;
		private List<Object> l_;
		private Object[] valueCombination_;
	    private Object[] nextValueCombination_; 
	    private boolean hasNext_;
		
		/**
		 * Loads combination 0, then puts the list's first element in the array slot and keeps the
		 * list in l_ with i_ pointing past it. A MissingValue slot gets an empty l_ instead, so
		 * the next calcNext moves straight to the next base combination.
		 */
		public IndexKeyComponentValueCombinationsIterator(IndexKeyComponentValueExtractor ikcve, int arrayIndex, int combinationSize, Document doc) {
			ikcve_ = ikcve;
			arrayIndex_ = arrayIndex;
			nextValueCombination_ = new Object[combinationSize];
			ikcve_.extractValues(doc);
			maxSize_ = ikcve_.calcMaxValueListSize();
			valuesIteratorIdx_ = 0;
			initValueCombination();
			if(arrayIndex_ >= 0) {
				if(nextValueCombination_[arrayIndex_] instanceof IndexKeyComponentValueExtractor.MissingValue) {
					l_ = new ArrayList<Object>();
					i_ = 0;
				} else {
					l_ = (List<Object>)nextValueCombination_[arrayIndex_];
					i_ = 0;
					nextValueCombination_[arrayIndex_] = l_.get(i_++);
				}
			}
			hasNext_ = true;
		}
		
		public boolean hasNext() {
			return hasNext_;
		}
		
		/**
		 * The copy is needed because calcNext overwrites nextValueCombination_ in place, so the
		 * caller's array is left untouched.
		 */
		public Object[] next() {
			if(!hasNext_) {
				throw new NoSuchElementException();
			}
			valueCombination_ = new Object[nextValueCombination_.length];
			for(int i = 0; i < valueCombination_.length; ++i) {
				valueCombination_[i] = nextValueCombination_[i];
			}
			hasNext_ = calcNext();
			return valueCombination_;
		}
		
		/**
		 * Returns false once maxSize_ base combinations have been consumed.
		 */
		private boolean initValueCombination() {
			if(valuesIteratorIdx_ < maxSize_) {
				ikcve_.getIndexKeyComponentValuesCombination(nextValueCombination_, valuesIteratorIdx_++);
				return true;
			}
			
			return false;
		}
		
		/**
		 * With two base combinations whose list slots hold [a,b] and [c], the iterator yields a,
		 * then b, then c, and then reports that it is exhausted.
		 */
		private boolean calcNext() {
			if(arrayIndex_ >= 0) {
				if(i_ == l_.size()) {
					if(!initValueCombination()) {
						return false;
					}
					// The combination is emitted with the marker left in place, and the empty l_
					// makes the following call advance.
					if(nextValueCombination_[arrayIndex_] instanceof IndexKeyComponentValueExtractor.MissingValue) {
						l_ = new ArrayList<Object>();
						i_ = 0;
						return true;
					}
					l_ = (List<Object>)nextValueCombination_[arrayIndex_];
					i_ = 0;
				}
				nextValueCombination_[arrayIndex_] = l_.get(i_++);
			} else if(!initValueCombination()) {
				return false;
			}
			
			return true;
		}
	}
	
	public final class IndexKeyComponentValueCombinations implements Iterable<Object[]> {
		
		private IndexKeyComponentValueExtractor ikcve_;
		private int arrayIndex_;
		private int combinationSize_;
		private Document doc_;

		public IndexKeyComponentValueCombinations(IndexKeyComponentValueExtractor ikcve, int arrayIndex, int combinationSize, Document doc) {
			ikcve_ = ikcve;
			arrayIndex_ = arrayIndex;
			combinationSize_ = combinationSize;
			doc_ = doc;
		}
		
		public Iterator<Object[]> iterator() {
			 return new IndexKeyComponentValueCombinationsIterator(ikcve_, arrayIndex_, combinationSize_, doc_);
		}
	}
	
	private IndexKeyComponentValueExtractor ikcve_;
    private int arrayIndex_;
    private int combinationSize_;

	public IndexKeyCompValueCombinationsGenerator(List<String> indexFieldPaths, List<String> includedFieldPaths) {
		ikcve_ = new IndexKeyComponentValueExtractor(indexFieldPaths, includedFieldPaths);
		arrayIndex_ = ikcve_.getArrayIndex();
		// A negative arrayIndex_ means there is no list slot, so each base combination is emitted
		// once.
		combinationSize_ = indexFieldPaths.size() + includedFieldPaths.size();
	}
	
	public IndexKeyComponentValueCombinations getIndexKeyComponentValueCombinations(Document doc) {
		return new IndexKeyComponentValueCombinations(ikcve_, arrayIndex_, combinationSize_, doc);
	}
	
	public Object[] getIndexFieldsPreprocessedForConditionGeneration() {
		return ikcve_.getIndexFieldsPreprocessedForConditionGeneration();
	}

}
