/*
 * Keeps one bounded queue of log lines per type, created on first use, and hands out mixed batches
 * by popping from randomly chosen types.
 */
package com.welterex.core;

import com.welterex.util.TwoTuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class LogContainer {
	private HashMap<String, Queue<String>> m_log_map;
	
	public LogContainer(){
		m_log_map = new HashMap<String, Queue<String>>();
	}
	
	public void AddType(String type){		
		// Each queue holds at most 100000 lines. add on a full ArrayBlockingQueue throws
		// IllegalStateException.
		Queue<String> q = new ArrayBlockingQueue<String>(100000);
		m_log_map.put(type, q);
	}
	
	/**
	 * True once any one type holds more than 50000 lines, which is half of a queue's capacity.
	 */
	public boolean isFull(){
		for(Queue<String> q : m_log_map.values()){
			if(q.size()>50000)
				return true;
		}
		return false;
	}
	
	public void TryAddType(String type){
		if(m_log_map.containsKey(type)){			
			return;
		}
		else{
			AddType(type);
		}
	}
	
	public void AddLog(String type, String log){		
		TryAddType(type);
		m_log_map.get(type).add(log);
	}
	
	/**
	 * pop and isEmpty(String) assume the type was already added; an unknown type gives a
	 * NullPointerException.
	 */
	public String pop(String type){
		return m_log_map.get(type).poll();
	}
	
	public boolean isEmpty(String type){
		return m_log_map.get(type).isEmpty();
	}
	
	public Set getTypeSet(){
		return m_log_map.keySet();
	}
	
	public ArrayList<TwoTuple<String, String>> randPopBatch(int batch_size){
		ArrayList<TwoTuple<String, String>> ret_list = new ArrayList<TwoTuple<String, String>>();
		Object[] type_array = getTypeSet().toArray();
		String rand_type = null;
		// Types are picked uniformly, not weighted by queue length, so drawing an empty type just
		// costs another draw. The loop ends when batch_size lines are taken or every queue is
		// empty; with no types at all, isEmpty() is true and nextInt is never reached.
		while(batch_size>0 && !isEmpty()){
			rand_type = (String)type_array[new Random().nextInt(type_array.length)];
			String poped_log = pop(rand_type);
			if(poped_log != null){
				batch_size -= 1;
				ret_list.add(new TwoTuple<String, String>(rand_type, poped_log));
			}
		}
		
		return ret_list;
	}
	
	public boolean isEmpty(){
		Iterator<String> iter = getTypeSet().iterator();
		while(iter.hasNext()){
			if(!isEmpty(iter.next().toString())){
				return false;
			}
		}
		return true;
	}
}
