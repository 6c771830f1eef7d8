/*
 * Turns one JSON service description into an Android GATT service: each characteristic gets its
 * UUID, property bits, permission bits and optional descriptors, is cached by its UUID string and
 * is attached to the platform service object. BlePeripheralCore builds one of these per addService
 * before handing the service to the server, and later finds characteristics here by the same UUID
 * string.
 */
package com.sellaren.ble_advertise;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellaren.utils.UniAppPlugInTools;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 从外设的服务模拟类，包含一个服务及其特征值
 */
public class BlePeripheralService {
    private static final String TAG = "BlePeripheralService";

    private final String uuid;
    private final BluetoothGattService service;
    /**
     * Keys are the UUID strings exactly as given, so a lookup written in different letter case
     * misses the entry.
     */
    private final Map<String, BluetoothGattCharacteristic> characteristicMapByUuid;

    /**
     * @param serviceUuid 服务的 UUID
     * @param service     服务实例
     */
    public BlePeripheralService(String serviceUuid, BluetoothGattService service) {
        this.uuid = serviceUuid;
        this.service = service;
        this.characteristicMapByUuid = new HashMap<>();
    }

    /**
     * 添加服务特征值
     *
     * @param characteristicObj 特征值数据
     */
    public void addCharacteristic(JSONObject characteristicObj) {
        // Characteristic 实例的 UUID
        String characteristicUuid = characteristicObj.getString("uuid");
        UUID uuidVal = UUID.fromString(characteristicUuid);
        UniAppPlugInTools.i(TAG, "addCharacteristic, UUID, " + characteristicUuid);

        // 获取属性和权限，构建 Characteristic 实例
        int properties = getCharacteristicProperties(characteristicObj.getJSONObject("properties"));
        int permission = getCharacteristicPermission(
                characteristicObj.getJSONObject("permission"));
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                uuidVal, properties, permission);
        UniAppPlugInTools.i(TAG, "addCharacteristic, characteristic created, " +
                properties + ", " + permission);

        // 缓存 characteristic
        characteristicMapByUuid.put(characteristicUuid, characteristic);

        // 如果有描述器，添加描述器
        if (characteristicObj.containsKey("descriptors")) {
            JSONArray descriptors = characteristicObj.getJSONArray("descriptors");
            for (int index = 0; index < descriptors.size(); index++) {
                JSONObject descriptor = descriptors.getJSONObject(index);
                addDescriptor(characteristic, descriptor);
            }
            UniAppPlugInTools.i(TAG, "addCharacteristic, descriptors added, " + descriptors.size());
        }

        service.addCharacteristic(characteristic);
    }

    private int getCharacteristicProperties(JSONObject propertiesObj) {
        // 读：0x02
        // 写：0x08
        // 订阅通知：0x10
        // write_without_response 写低权限：0x04
        // 扩展：0x80
        int properties = 0;
        if (propertiesObj.containsKey("read") ? propertiesObj.getBooleanValue("read") : false) {
            properties += BluetoothGattCharacteristic.PROPERTY_READ;
        }

        if (propertiesObj.containsKey("write") ? propertiesObj.getBooleanValue("write") : false) {
            properties += BluetoothGattCharacteristic.PROPERTY_WRITE;
        }

        if (propertiesObj.containsKey("notify") ? propertiesObj.getBooleanValue("notify") : false) {
            properties += BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        }

        if (propertiesObj.containsKey("writeNoResponse") ? propertiesObj.getBooleanValue("writeNoResponse") : false) {
            properties += BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        }

        if (propertiesObj.containsKey("extendedProperties") ? propertiesObj.getBooleanValue("extendedProperties") : false) {
            properties += BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS;
        }

        return properties;
    }

    private int getCharacteristicPermission(JSONObject permissionObj) {
        // 读的权限：0x01
        // 写的权限：0x10
        int permission = 0;
        if (permissionObj.containsKey("readable") ? permissionObj.getBooleanValue("readable") : false) {
            permission += BluetoothGattCharacteristic.PERMISSION_READ;
        }

        if (permissionObj.containsKey("writeable") ? permissionObj.getBooleanValue("writeable") : false) {
            permission += BluetoothGattCharacteristic.PERMISSION_WRITE;
        }

        return permission;
    }

    /**
     * 给特征值添加描述器
     *
     * @param characteristic 所属的特征值（必填）
     * @param descriptor     描述器数据
     */
    private void addDescriptor(BluetoothGattCharacteristic characteristic, JSONObject descriptor) {
        // Descriptor 实例的 UUID
        String descriptorUuid = descriptor.getString("uuid");
        UUID uuidVal = UUID.fromString(descriptorUuid);
        UniAppPlugInTools.i(TAG, "addDescriptor, UUID, " + descriptorUuid);

        // 获取权限，构建 Descriptor 实例
        int permission = getDescriptorPermission(
                descriptor.getJSONObject("permission"));
        // The descriptor keeps no value of its own here; only its UUID and permission bits are
        // set.
        BluetoothGattDescriptor descriptorObj = new BluetoothGattDescriptor(uuidVal, permission);
        UniAppPlugInTools.i(TAG, "addDescriptor, descriptor created, " + permission);
        characteristic.addDescriptor(descriptorObj);
    }

    private int getDescriptorPermission(JSONObject permissionObj) {
        // 读的权限：0x01
        // 写的权限：0x10
        int permission = 0;
        if (permissionObj.containsKey("read") ? permissionObj.getBooleanValue("read") : false) {
            permission += BluetoothGattCharacteristic.PERMISSION_READ;
        }

        if (permissionObj.containsKey("write") ? permissionObj.getBooleanValue("write") : false) {
            permission += BluetoothGattCharacteristic.PERMISSION_WRITE;
        }

        return permission;
    }

    /**
     * 获取服务的实例 UUID
     *
     * @return 实例的 UUID
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * 根据 UUID 获取对应的特征实例
     *
     * @param uuid 特征的 UUID
     * @return 特征实例
     */
    public BluetoothGattCharacteristic getCharacteristicById(String uuid) {
        // Returns null for a UUID never added to this service.
        return this.characteristicMapByUuid.get(uuid);
    }
}
