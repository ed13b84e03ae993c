/*
 * Contract for an Activity callback taking a long code, a string and varargs, two
 * application-lifecycle Context hooks, and a varargs parse returning Object.
 */
package com.qihoo360.mobilesafe.aop;

import android.app.Activity;
import android.content.Context;

public abstract interface IActivityHelper
{
  public abstract void invoke(Activity paramActivity, long paramLong, String paramString, Object... paramArrayOfObject);

  public abstract void applicationOnCreate(Context paramContext);

  public abstract void applicationAttachBaseContext(Context paramContext);

  public abstract Object parse(Object... paramArrayOfObject);
}
