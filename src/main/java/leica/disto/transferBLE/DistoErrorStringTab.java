/*
 * Turns a numeric error code and a device-type index into a message string read from the app's
 * Android string resources. A static table holds one row per known code: the code itself, then one
 * string resource ID for each of four device types. The get method scans that table for the code
 * and returns the string from the column chosen by the type index. If no row matches, it returns
 * the generic distoerror_xx string. The table is fixed at class load and never changed, so
 * instances hold no state of their own and any instance gives the same answers.
 */
package leica.disto.transferBLE;

import android.content.res.Resources;

/**
 * Keeps no instance fields, so the only inputs to a lookup are the Resources passed in and the two
 * integers. The table is private and static, so the get method is the only way to read it.
 */
public class DistoErrorStringTab {


    /**
     * Each row has five ints: column 0 is the error code, and columns 1 to 4 are string resource
     * IDs for device types 0 to 3. Many rows repeat one ID in all four columns. Some rows differ
     * by type. Code 156 gives distoerror_xx for types 0 and 1, and the traverse-axis out-of-range
     * text for types 2 and 3. Code 224 gives the GSI buffer overflow text for types 0 and 1, and
     * the I2C sensor text for types 2 and 3. The last row, code 0, maps every type to
     * distoerror_xx, the same string the lookup falls back to. Rows are in ascending code order
     * apart from that final 0 row, but the lookup is a linear scan and does not depend on the
     * order. When you add a row, it needs all five entries, because the lookup indexes columns
     * directly.
     */
    private static final int sDistoErrorTable[][] =
    {
            {103,  R.string.distoerror_invalid_param,                     R.string.distoerror_invalid_param,                     R.string.distoerror_invalid_param,                      R.string.distoerror_invalid_param},
            {106,  R.string.distoerror_internal_com,                      R.string.distoerror_internal_com,                      R.string.distoerror_internal_com,                       R.string.distoerror_internal_com},

            {110,  R.string.distoerror_hardware_angle,                    R.string.distoerror_hardware_angle,                    R.string.distoerror_hardware_angle,                     R.string.distoerror_hardware_angle},
            {111,  R.string.distoerror_angle_steep,                       R.string.distoerror_angle_steep,                       R.string.distoerror_angle_steep,                        R.string.distoerror_angle_steep},
            {112,  R.string.distoerror_angle_cross,                       R.string.distoerror_angle_cross,                       R.string.distoerror_angle_cross,                        R.string.distoerror_angle_cross},
            {121,  R.string.distoerror_parity_error,                      R.string.distoerror_parity_error,                      R.string.distoerror_parity_error,                       R.string.distoerror_parity_error},
            {124,  R.string.distoerror_gsi_buffer,                        R.string.distoerror_gsi_buffer,                        R.string.distoerror_gsi_buffer,                         R.string.distoerror_gsi_buffer},
            {156,  R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_angle_traverseaxis_out_of_range,    R.string.distoerror_angle_traverseaxis_out_of_range},
            {160,  R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_angle_mainaxis_out_of_range,        R.string.distoerror_angle_mainaxis_out_of_range},
            {189,  R.string.distoerror_memory_error,                      R.string.distoerror_memory_error,                      R.string.distoerror_memory_error,                       R.string.distoerror_memory_error},
            {190,  R.string.distoerror_memory_range_full,                 R.string.distoerror_memory_range_full,                 R.string.distoerror_memory_range_full,                  R.string.distoerror_memory_range_full},
            {191,  R.string.distoerror_calc_error,                        R.string.distoerror_calc_error,                        R.string.distoerror_calc_error,                         R.string.distoerror_calc_error},

            {203,  R.string.distoerror_invalid_param,                     R.string.distoerror_invalid_param,                     R.string.distoerror_invalid_param,                   R.string.distoerror_invalid_param},
            {204,  R.string.distoerror_dimension,                         R.string.distoerror_dimension,                         R.string.distoerror_dimension,                       R.string.distoerror_dimension},
            {205,  R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_timeout_measure_modul_response,  R.string.distoerror_timeout_measure_modul_response},
            {206,  R.string.distoerror_calc_error,                        R.string.distoerror_calc_error,                        R.string.distoerror_calc_error,                      R.string.distoerror_calc_error},
            {209,  R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_wrong_personal_code,             R.string.distoerror_wrong_personal_code},
            {212,  R.string.distoerror_accu_empty,                        R.string.distoerror_accu_empty,                        R.string.distoerror_accu_empty,                      R.string.distoerror_accu_empty},
            {217,  R.string.distoerror_parametersetup,                    R.string.distoerror_parametersetup,                    R.string.distoerror_parametersetup,                  R.string.distoerror_parametersetup},
            {220,  R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_error_serial_comm,               R.string.distoerror_error_serial_comm},
            {221,  R.string.distoerror_intern_parity_error,               R.string.distoerror_intern_parity_error,               R.string.distoerror_intern_parity_error,             R.string.distoerror_intern_parity_error},
            {222,  R.string.distoerror_interface_buffer_overflow,         R.string.distoerror_interface_buffer_overflow,         R.string.distoerror_interface_buffer_overflow,       R.string.distoerror_interface_buffer_overflow},
            {223,  R.string.distoerror_interface_framing_error,           R.string.distoerror_interface_framing_error,           R.string.distoerror_interface_framing_error,         R.string.distoerror_interface_framing_error},

            {224,  R.string.distoerror_gsi_bufferoverflow,                R.string.distoerror_gsi_bufferoverflow,                R.string.distoerror_error_i2c_hsg_sensor,            R.string.distoerror_error_i2c_hsg_sensor},
            {225,  R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_error_slave_controller_r8c,      R.string.distoerror_error_slave_controller_r8c},

            {240,  R.string.distoerror_data_trans_not_confirmed,          R.string.distoerror_data_trans_not_confirmed,          R.string.distoerror_data_trans_not_confirmed,        R.string.distoerror_data_trans_not_confirmed},
            {241,  R.string.distoerror_cmd_rec_not_expected,              R.string.distoerror_cmd_rec_not_expected,              R.string.distoerror_cmd_rec_not_expected,            R.string.distoerror_cmd_rec_not_expected},
            {242,  R.string.distoerror_bluetooth_not_ready,               R.string.distoerror_bluetooth_not_ready,               R.string.distoerror_bluetooth_not_ready,             R.string.distoerror_bluetooth_not_ready},
            {243,  R.string.distoerror_bluetooth_comm_problem,            R.string.distoerror_bluetooth_comm_problem,            R.string.distoerror_bluetooth_comm_problem,          R.string.distoerror_bluetooth_comm_problem},
            {244,  R.string.distoerror_bluetooth_on_off_key,              R.string.distoerror_bluetooth_on_off_key,              R.string.distoerror_bluetooth_on_off_key,            R.string.distoerror_bluetooth_on_off_key},
            {245,  R.string.distoerror_bluetooth_2nd_layer_key,           R.string.distoerror_bluetooth_2nd_layer_key,           R.string.distoerror_bluetooth_2nd_layer_key,         R.string.distoerror_bluetooth_2nd_layer_key},
            {246,  R.string.distoerror_bluetooth_comm_error,              R.string.distoerror_bluetooth_comm_error,              R.string.distoerror_bluetooth_comm_error,            R.string.distoerror_bluetooth_comm_error},


            {251,  R.string.distoerror_accu_empty,                        R.string.distoerror_accu_empty,                        R.string.distoerror_accu_empty,                      R.string.distoerror_accu_empty},
            {252,  R.string.distoerror_temp_high,                         R.string.distoerror_temp_high,                         R.string.distoerror_temp_high,                       R.string.distoerror_temp_high},
            {253,  R.string.distoerror_temp_low,                          R.string.distoerror_temp_low,                          R.string.distoerror_temp_low,                        R.string.distoerror_temp_low},
            {255,  R.string.distoerror_signal_low,                        R.string.distoerror_signal_low,                        R.string.distoerror_signal_low,                      R.string.distoerror_signal_low},

            {256,  R.string.distoerror_signal_low2,                       R.string.distoerror_signal_low2,                       R.string.distoerror_signal_to_high,                  R.string.distoerror_signal_to_high},
            {257,  R.string.distoerror_to_much_backlight,                 R.string.distoerror_to_much_backlight,                 R.string.distoerror_to_much_backlight,               R.string.distoerror_to_much_backlight},
            {260,  R.string.distoerror_coarsephase_012,                   R.string.distoerror_coarsephase_012,                   R.string.distoerror_coarsephase_012,                 R.string.distoerror_coarsephase_012},
            {270,  R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_oscillator_asic,                 R.string.distoerror_oscillator_asic},
            {272,  R.string.distoerror_pll_fein,                          R.string.distoerror_pll_fein,                          R.string.distoerror_pll_fein,                        R.string.distoerror_pll_fein},
            {273,  R.string.distoerror_dll_1,                             R.string.distoerror_dll_1,                             R.string.distoerror_dll_1,                           R.string.distoerror_dll_1},
            {274,  R.string.distoerror_dll_2,                             R.string.distoerror_dll_2,                             R.string.distoerror_dll_2,                           R.string.distoerror_dll_2},
            {275,  R.string.distoerror_dll_3,                             R.string.distoerror_dll_3,                             R.string.distoerror_dll_3,                           R.string.distoerror_dll_3},
            {276,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {277,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {278,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {279,  R.string.distoerror_laser,                             R.string.distoerror_laser,                             R.string.distoerror_laser,                           R.string.distoerror_laser},

            {280,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {281,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {282,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {283,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {284,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_laser_error,                     R.string.distoerror_laser_error},
            {285,  R.string.distoerror_bluetooth_eeprom_checksum,         R.string.distoerror_bluetooth_eeprom_checksum,         R.string.distoerror_bluetooth_eeprom_checksum,       R.string.distoerror_bluetooth_eeprom_checksum},
            {286,  R.string.distoerror_apd_break,                         R.string.distoerror_apd_break,                         R.string.distoerror_apd_break,                       R.string.distoerror_apd_break},
            {287,  R.string.distoerror_eeprom_hmi_checksum,               R.string.distoerror_eeprom_hmi_checksum,               R.string.distoerror_eeprom_hmi_checksum,             R.string.distoerror_eeprom_hmi_checksum},
            {288,  R.string.distoerror_apd_error,                         R.string.distoerror_apd_error,                         R.string.distoerror_apd_error,                       R.string.distoerror_apd_error},
            {289,  R.string.distoerror_conf_eeprom_checksum,              R.string.distoerror_conf_eeprom_checksum,              R.string.distoerror_conf_eeprom_checksum,            R.string.distoerror_conf_eeprom_checksum},
            {290,  R.string.distoerror_ref_signal_invalid,                R.string.distoerror_ref_signal_invalid,                R.string.distoerror_ref_signal_invalid,              R.string.distoerror_ref_signal_invalid},
            {291,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {292,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {293,  R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,               R.string.distoerror_internal_modulerror,             R.string.distoerror_internal_modulerror},
            {294,  R.string.distoerror_display_overflow,                  R.string.distoerror_display_overflow,                  R.string.distoerror_display_overflow,                R.string.distoerror_display_overflow},
            {401,  R.string.distoerror_invalid_parameter,                 R.string.distoerror_invalid_parameter,                 R.string.distoerror_invalid_parameter,               R.string.distoerror_invalid_parameter},
            {402,  R.string.distoerror_fatal,                             R.string.distoerror_fatal,                             R.string.distoerror_fatal,                           R.string.distoerror_fatal},
            {403,  R.string.distoerror_not_implemented,                   R.string.distoerror_not_implemented,                   R.string.distoerror_not_implemented,                 R.string.distoerror_not_implemented},
            {404,  R.string.distoerror_interrupted,                       R.string.distoerror_interrupted,                       R.string.distoerror_interrupted,                     R.string.distoerror_interrupted},
            {501,  R.string.distoerror_eep_range,                         R.string.distoerror_eep_range,                         R.string.distoerror_eep_range,                       R.string.distoerror_eep_range},
            {502,  R.string.distoerror_invalid_datasetnumber,             R.string.distoerror_invalid_datasetnumber,             R.string.distoerror_invalid_datasetnumber,           R.string.distoerror_invalid_datasetnumber},
            {503,  R.string.distoerror_kalib_running,                     R.string.distoerror_kalib_running,                     R.string.distoerror_kalib_running,                   R.string.distoerror_kalib_running},
            {504,  R.string.distoerror_no_dataset,                        R.string.distoerror_no_dataset,                        R.string.distoerror_no_dataset,                      R.string.distoerror_no_dataset},
            {651,  R.string.distoerror_internal_timeout,                  R.string.distoerror_internal_timeout,                  R.string.distoerror_internal_timeout,                R.string.distoerror_internal_timeout},
            {751,  R.string.distoerror_invalid_sercomand,                 R.string.distoerror_invalid_sercomand,                 R.string.distoerror_invalid_sercomand,               R.string.distoerror_invalid_sercomand},
            {752,  R.string.distoerror_invalid_wi,                        R.string.distoerror_invalid_wi,                        R.string.distoerror_invalid_wi,                      R.string.distoerror_invalid_wi},
            {753,  R.string.distoerror_invalid_result,                    R.string.distoerror_invalid_result,                    R.string.distoerror_invalid_result,                  R.string.distoerror_invalid_result},
            {754,  R.string.distoerror_qm_received,                       R.string.distoerror_qm_received,                       R.string.distoerror_qm_received,                     R.string.distoerror_qm_received},
            {755,  R.string.distoerror_not_basismode,                     R.string.distoerror_not_basismode,                     R.string.distoerror_not_basismode,                   R.string.distoerror_not_basismode},
            {801,  R.string.distoerror_invalid_eep_adress,                R.string.distoerror_invalid_eep_adress,                R.string.distoerror_invalid_eep_adress,              R.string.distoerror_invalid_eep_adress},
            {802,  R.string.distoerror_checksum_error,                    R.string.distoerror_checksum_error,                    R.string.distoerror_checksum_error,                  R.string.distoerror_checksum_error},
            {803,  R.string.distoerror_eep_empty,                         R.string.distoerror_eep_empty,                         R.string.distoerror_eep_empty,                       R.string.distoerror_eep_empty},
            {804,  R.string.distoerror_rs232_invalid_char,                R.string.distoerror_rs232_invalid_char,                R.string.distoerror_rs232_invalid_char,              R.string.distoerror_rs232_invalid_char},
            {805,  R.string.distoerror_rs232_bufferoverflow,              R.string.distoerror_rs232_bufferoverflow,              R.string.distoerror_rs232_bufferoverflow,            R.string.distoerror_rs232_bufferoverflow},
            {806,  R.string.distoerror_rs232_parity_error,                R.string.distoerror_rs232_parity_error,                R.string.distoerror_rs232_parity_error,              R.string.distoerror_rs232_parity_error},
            {807,  R.string.distoerror_rs232_error,                       R.string.distoerror_rs232_error,                       R.string.distoerror_rs232_error,                     R.string.distoerror_rs232_error},
            {808,  R.string.distoerror_edm_invalid_char,                  R.string.distoerror_edm_invalid_char,                  R.string.distoerror_edm_invalid_char,                R.string.distoerror_edm_invalid_char},
            {809,  R.string.distoerror_edm_bufferoverflow,                R.string.distoerror_edm_bufferoverflow,                R.string.distoerror_edm_bufferoverflow,              R.string.distoerror_edm_bufferoverflow},
            {810,  R.string.distoerror_edm_parityerror,                   R.string.distoerror_edm_parityerror,                   R.string.distoerror_edm_parityerror,                 R.string.distoerror_edm_parityerror},
            {811,  R.string.distoerror_edm_error,                         R.string.distoerror_edm_error,                         R.string.distoerror_edm_error,                       R.string.distoerror_edm_error},
            {0,    R.string.distoerror_xx,                                R.string.distoerror_xx,                                R.string.distoerror_xx,                              R.string.distoerror_xx}
    };


    // column 0 is the error code, the message for a device type is in column nDistoType+1
    public String get(Resources res, int nError, int nDistoType)
    {
        // The generic string is fetched before the loop so that a code with no matching row still
        // returns a usable message. For example, nError 999 matches nothing and the method returns
        // the distoerror_xx text. The call runs on every lookup, even when a match later replaces
        // it, so each call costs two resource reads on a hit and one on a miss.
        String sRet = res.getString(R.string.distoerror_xx);
        // The scan is linear over the whole table, about ninety rows, with no index or hash. The
        // table is small and the lookup is only as fast as the row count allows. Rows can be
        // appended anywhere without breaking the search.
        for(int i=0; i<sDistoErrorTable.length; i++)
        {
            // Only column 0 is compared, so the type index plays no part in finding the row. A row
            // is chosen purely by its code, and then the type picks the column. nError 0 matches
            // the final row and yields the same generic text as a miss.
            if(sDistoErrorTable[i][0] == nError)
            {
                // The +1 skips the code column, so device type 0 reads column 1 and type 3 reads
                // column 4. Example: nError 156 with nDistoType 2 reads column 3, which is
                // distoerror_angle_traverseaxis_out_of_range. With nDistoType 0 it reads column 1,
                // which is distoerror_xx. nDistoType must lie in 0 to 3. Values of 4 or more throw
                // ArrayIndexOutOfBoundsException. A value of -1 reads column 0, which is the code
                // itself rather than a resource ID. Out-of-range types only matter when a row
                // matches, because misses never index a column.
                sRet = res.getString(sDistoErrorTable[i][nDistoType+1]);
                // Stopping at the first match means that if a code were ever listed twice, the
                // earlier row would win and the later one would be unreachable. It also ends the
                // scan early for codes near the top of the table.
                break;
            }
        }
        // The result is never null when getString succeeds. It is either the matched row's text
        // for the requested type or the generic distoerror_xx text set before the loop.
        return sRet;
    }
}
