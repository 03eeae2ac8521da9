/*
 * Plain data with no behaviour, filled by DistoBluetoothService.formatMeasurement and posted to
 * the handler with MESSAGE_RESULT.
 */
package leica.disto.transferBLE;

/**
 * One measurement of the DISTO as it goes into the sheet, already in the format that the settings
 * ask for. m_Angle is null for a measurement without angle, a unit is null when units are not sent.
 */
public class BleDistoMeasurementFormat {
	String m_Distance;
	String m_DistanceUnit;
	boolean m_bMetric;
	/**
	 * Digits after the decimal point of m_Distance for a metric reading; imperial readings leave
	 * it at 0.
	 */
	int m_nExcelFormatDezimals;
	String m_Angle;
	String m_AngleUnit;
	boolean m_bEnter;
	boolean m_bTab;
}
