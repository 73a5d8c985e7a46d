// Stand-in for TargetInfoResponse of the JieLi OTA SDK (a device SDK that no registry serves): the
// device's answer that it needs a forced update.
package com.jieli.jl_bt_ota.model.response;

public class TargetInfoResponse {}
