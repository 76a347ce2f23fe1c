package org.soldatec.processors;

public class BaseProcessor {
	
	
}
