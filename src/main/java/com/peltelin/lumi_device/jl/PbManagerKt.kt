package com.peltelin.lumi_device.jl
