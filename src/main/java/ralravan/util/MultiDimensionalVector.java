/*
 * Stores a table as a Vector of row Vectors and offers cell access, row replacement and removal,
 * plus searches that report whether, or in which row and column, a value appears. A cached row
 * count bounds every search loop, so it must match the number of stored rows.
 */
package ralravan.util;

import java.util.Vector;

public class MultiDimensionalVector {
	

	/**
	 * Each element is one row Vector; inner only keeps a reference to the row added last.
	 */
	public Vector<Object> outer;
	public Vector<Object> inner;
	/**
	 * addRow and remove adjust rows and getDimensions resyncs both counts; set(row, value)
	 * replaces a row without touching them.
	 */
	private int rows, columns;

	
	public MultiDimensionalVector(){
		this.outer = new Vector<Object>();
		this.rows = 0;
		this.columns = 0;
	}

	public void addRow(Vector<Object> array){
		 this.inner = array;
		 this.outer.add(this.inner);
		 this.rows = this.rows + 1;
	}

	/**
	 * Columns come from the first row alone: rows of sizes 4 and 3 give {2, 4}.
	 */
	public int[] getDimensions(){
		 int[] dimensions = new int[2];
		 if(this.outer.isEmpty()){
			 this.columns = 0;
			 this.rows = 0;
		 }else{
		   this.columns = ((Vector<?>)this.outer.get(0)).size();
		   this.rows = this.outer.size();
		 }
		 dimensions[0] = this.rows;
		 dimensions[1] = this.columns;
		 return dimensions;
	}

	public Object get(int row, int column){
		return ((Vector<?>)this.outer.get(row)).get(column);
	}

	public Vector get(int row)
	{
		return ((Vector)this.outer.get(row));
	}

	public void set(int row, int column, Object value){
		this.get(row).set(column, value);
	}

	public void set(int row, Vector<Object> value){
		this.outer.set(row, value);
	}

	/**
	 * Always returns 1; an out-of-range row makes Vector.remove throw before the count drops.
	 */
	public int remove(int row){
		int ret = 1;
		this.outer.remove(row);
		this.rows = this.rows - 1;
		return ret;
	}

	public boolean contains(Object c){
		for(int i = 0; i < this.rows; i++){
			if(this.get(i).contains(c)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by toString, so Integer 5 finds the String "5"; a null argument or cell throws.
	 */
	public boolean contains(Object c, int column){
		for(int i = 0; i < this.rows; i++){
			if(this.get(i, column).toString().equals(c.toString())){
				return true;
			}
		}
		return false;
	}

	/**
	 * With row true, returns the first matching row; otherwise 0 if any row matches, else -1.
	 */
	public int contains(Object c, boolean row){
		int index = -1;
		if(row){
			for(int i = 0; i < this.rows; i++){
				if(this.get(i).contains(c)){
					index = i;
					return index;
				}
			}
		}else{
			if(contains(c)){
				index = 0;
			}
		}
		return index;
	}

	public int contains(Object c, int column, boolean row){
		int index = -1;
		if(row){
			for(int i = 0; i < this.rows; i++){
				if(this.get(i, column).toString().equals(c.toString())){
					index = i;
					return index;
				}
			}
		}else{
			if(contains(c, column)){
				index = 0;
			}
		}
    return index;
	}

	/**
	 * The loop never stops early, so the last row holding s wins, with its first column in that
	 * row: hits in rows 0 and 2 yield row 2.
	 */
	public int[] indexOf(Object s){
		int index;
		int[] pos = new int[2];
		pos[0] = -1; //Row on which element was found.
		pos[1] = -1; //Column on which found element was found.
		for(int i = 0; i < this.rows; i++){
			index = this.get(i).indexOf(s);
			if(index != -1){
				pos[0] = i;
				pos[1] = index;
			}
		}
		return pos;
	}
}
