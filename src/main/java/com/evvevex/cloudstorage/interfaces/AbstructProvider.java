/*
 * Data source contract: one method returning a list of unspecified element type.
 */
package com.evvevex.cloudstorage.interfaces;

import java.util.List;

/**
 * 数据接口
 * 
 */
public interface AbstructProvider
{
	List<?> getList ();
}
