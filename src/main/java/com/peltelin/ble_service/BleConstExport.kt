/*
 * Declares an empty class with no members in this package.
 */
package com.peltelin.ble_service

class BleConstExportKt
