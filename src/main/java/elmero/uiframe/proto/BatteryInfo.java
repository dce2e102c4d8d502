package elmero.uiframe.proto;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * 对Battery中关心的项经过处理后的信息
 */
public class BatteryInfo 
{
	/**
	 * Extra for {@link Intent#ACTION_BATTERY_CHANGED}:
     * integer field containing the current status constant, which is one of
     * {@link BatteryManager#BATTERY_STATUS_UNKNOWN}, {@link BatteryManager#BATTERY_STATUS_CHARGING},
     * {@link BatteryManager#BATTERY_STATUS_DISCHARGING}, {@link BatteryManager#BATTERY_STATUS_NOT_CHARGING},
     * or {@link BatteryManager#BATTERY_STATUS_FULL}.
	 */
	public int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
	
	/**
	 * Extra for {@link Intent#ACTION_BATTERY_CHANGED}:
     * integer containing the current battery level, scaled to the level scale.
	 */
	public int level = 100;

	/**
	 * Extra for {@link Intent#ACTION_BATTERY_CHANGED}:
     * integer containing the maximum battery level.
	 */
	public int scale = 100;
	
	/**
	 * Extra for {@link Intent#ACTION_BATTERY_CHANGED}:
     * integer containing the type of charge plug detected, which is one of
     * {@link BatteryManager#BATTERY_PLUGGED_AC}, {@link BatteryManager#BATTERY_PLUGGED_USB}, or {@link BatteryManager#BATTERY_PLUGGED_WIRELESS}.
	 */
	public int plugged = -1;

	/**
	 * Extra for {@link Intent#ACTION_BATTERY_CHANGED}:
     * integer field containing the current battery health constant, which is one of
     * {@link BatteryManager#BATTERY_HEALTH_UNKNOWN}, {@link BatteryManager#BATTERY_HEALTH_GOOD},
     * {@link BatteryManager#BATTERY_HEALTH_OVERHEAT}, {@link BatteryManager#BATTERY_HEALTH_DEAD},
     * {@link BatteryManager#BATTERY_HEALTH_OVER_VOLTAGE}, or {@link BatteryManager#BATTERY_HEALTH_UNSPECIFIED_FAILURE}.
	 */
	public int health = BatteryManager.BATTERY_HEALTH_UNKNOWN;

	/**
	 * Extra for {@link Intent#ACTION_BATTERY_CHANGED}:
     * integer containing the current battery voltage level.
	 */
	public int voltage = 0;
	/**
	 * Extra for {@link Intent#ACTION_BATTERY_CHANGED}:
     * integer containing the current battery temperature.
	 */
	public int temperature = 0;
	
	/**
	 * Only ACTION_BATTERY_CHANGED intents update the fields; null or other actions change nothing.
	 * Missing extras fall back to the same defaults as the field initializers.
	 */
	public void fromIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
				scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				voltage =  intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			}
		}
	}
	
	/**
	 * Copying from itself or from null does nothing.
	 */
	public void copyFrom(BatteryInfo bs)
	{
		if (this != bs && bs != null)
		{
			status = bs.status;
			health = bs.health;
			level = bs.level;
			scale = bs.scale;
			plugged = bs.plugged;
			voltage = bs.voltage;
			temperature = bs.temperature;
		}
	}
	
	/**
	 * 检查此时电量是否可继续下次
	 * 条件1：
	 * 上次电量 < 此时电量  并且 
	 * 上次电量 < 低电量 并且
	 * 此时电量 >= 低电量
	 * 条件2
	 * 之前是放电中 并且
	 * 现在不是放电中
	 */
	public boolean checkToResumeDownload(BatteryInfo newBatteryState, int lowerPercent)
	{
		// level is compared to lowerPercent directly, so it acts as a percentage only when scale
		// is 100. Example: lowerPercent 20, old 15, new 20 resumes. Leaving the discharging state
		// resumes whatever the level.
		return ((newBatteryState.level > level && level < lowerPercent && newBatteryState.level >= lowerPercent)
				|| (newBatteryState.status != BatteryManager.BATTERY_STATUS_DISCHARGING 
					&& status == BatteryManager.BATTERY_STATUS_DISCHARGING));
	}
	
	/**
	 * 检查此时电量是否需要暂停下载
	 * 上次电量 > 此时电量 并且
	 * 上次电量 >= 低电量 并且
	 * 此时电量 < 低电量 并且
	 * 现在是放电中
	 */
	public boolean checkToPauseDownload(BatteryInfo newBatteryState, int lowerPercent)
	{
		// Fires only when the level crosses below the threshold while discharging. Example:
		// lowerPercent 20, old 20, new 19 pauses; old 19, new 18 does not, because it was already
		// below.
		return newBatteryState.level < level 
				&& level >= lowerPercent 
				&& newBatteryState.level < lowerPercent
				&& newBatteryState.status == BatteryManager.BATTERY_STATUS_DISCHARGING;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("scale=").append(scale);
		sb.append(",level=").append(level);
		sb.append(",voltage=").append(voltage);
		sb.append(",status=").append(status);
		sb.append(",health=").append(health);
		sb.append(",plugged=").append(plugged);
		sb.append(",temperature").append(temperature);
		return sb.toString();
	}
}
