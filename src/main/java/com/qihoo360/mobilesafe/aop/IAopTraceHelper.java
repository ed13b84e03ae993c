/*
 * A single dispatch contract taking a long code, an argument array, several strings and several
 * objects.
 */
package com.qihoo360.mobilesafe.aop;

public abstract interface IAopTraceHelper
{
  public abstract void dispatch(long paramLong1, String paramString1, String paramString2, Object[] paramArrayOfObject, Object paramObject1, Object paramObject2, String paramString3, String paramString4, String paramString5, Object paramObject3);
}
