/*
 * Singleton aspect with before advices on pointcuts named for AlarmManager, WifiManager,
 * SensorManager, wake-lock and LocationManager calls. All of them funnel into invoke, which
 * reports the call's arguments, method name and target to PowerMonitorHelper. The instance is
 * created in the static initializer and served by aspectOf, which throws AspectBindException if
 * creation failed.
 */
package com.qihoo360.mobilesafe.aop;

import com.ralnevan.mobile.core.job.monitor.PowerMonitorHelper;

import trip.AspectBindException;
import trip.CallTarget;
import trip.JoinPointInfo;
import trip.MethodSignature;

public class TracePowerMonitor
{
	/**
	 * Null when construction failed; aspectOf then throws instead of returning it.
	 */
	public static TracePowerMonitor ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new TracePowerMonitor();
	}

	public static TracePowerMonitor aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new AspectBindException("com_qihoo360_mobilesafe_aop_TracePowerMonitor", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	TracePowerMonitor() {
	}

	void ajc$pointcut$$baseCondition$13e() {
	}

	void ajc$pointcut$$AlarmManagerJointPoint$1a4() {
	}

	/**
	 * Runs before the matched call and forwards its join-point data unchanged to invoke.
	 */
	public void ajc$before$com_qihoo360_mobilesafe_aop_TracePowerMonitor$1$7e578503(JoinPointInfo joinPointInfo) {
		invoke(joinPointInfo);
	}

	void ajc$pointcut$$WifiManagerJointPoint$25c() {
	}

	public void ajc$before$com_qihoo360_mobilesafe_aop_TracePowerMonitor$2$6a5ba57f(JoinPointInfo joinPointInfo) {
		invoke(joinPointInfo);
	}

	void ajc$pointcut$$SensorManagerJointPoint$316() {
	}

	public void ajc$before$com_qihoo360_mobilesafe_aop_TracePowerMonitor$3$346134ba(JoinPointInfo joinPointInfo) {
		invoke(joinPointInfo);
	}

	void ajc$pointcut$$WakeLockJointPoint$3d6() {
	}

	public void ajc$before$com_qihoo360_mobilesafe_aop_TracePowerMonitor$4$a5f12956(JoinPointInfo joinPointInfo) {
		invoke(joinPointInfo);
	}

	void ajc$pointcut$$LocationManagerJointPoint$48e() {
	}

	public void ajc$before$com_qihoo360_mobilesafe_aop_TracePowerMonitor$5$3614c0df(JoinPointInfo joinPointInfo) {
		invoke(joinPointInfo);
	}

	/**
	 * Pulls the args, signature name and call target from the join point. Any Exception, including
	 * a null signature or target, is swallowed so that the advice returns normally and the
	 * monitored call goes ahead.
	 */
	void invoke(JoinPointInfo joinPointInfo) {
		try {
			Object[] args = joinPointInfo.getArgs();
			MethodSignature methodSignature = joinPointInfo.getSignature();
			CallTarget callTarget = joinPointInfo.getCallTarget();
			PowerMonitorHelper.onMethodInvoked(args, methodSignature.getName(),
					callTarget.toString());
		} catch (Exception e) {
		}
	}
}
