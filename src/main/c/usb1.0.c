/* usb1.0: the native methods of com.talrenia.libusb.UsbNative, over libusb-1.0. One printer-class
 * device (interface class 7) is open at a time. */
#include <jni.h>
#include <stdio.h>
#include <libusb.h>

#define PRINTER_CLASS 7
#define GET_PORT_STATUS 1

static libusb_context *ctx;
static libusb_device_handle *handle;
static int iface, ep_in, ep_out;
static unsigned int write_timeout = 1000, read_timeout = 1000;

/* The printer interface of dev and its bulk endpoints; -1 when it has none. */
static int printer_interface(libusb_device *dev, int *in, int *out)
{
    struct libusb_config_descriptor *cfg;
    int found = -1;
    if (libusb_get_active_config_descriptor(dev, &cfg) != 0)
        return -1;
    for (int i = 0; i < cfg->bNumInterfaces && found < 0; i++) {
        const struct libusb_interface_descriptor *alt = &cfg->interface[i].altsetting[0];
        if (alt->bInterfaceClass != PRINTER_CLASS)
            continue;
        found = alt->bInterfaceNumber;
        for (int e = 0; e < alt->bNumEndpoints; e++) {
            const struct libusb_endpoint_descriptor *ep = &alt->endpoint[e];
            if ((ep->bmAttributes & 3) == LIBUSB_TRANSFER_TYPE_BULK)
                *((ep->bEndpointAddress & LIBUSB_ENDPOINT_IN) ? in : out) = ep->bEndpointAddress;
        }
    }
    libusb_free_config_descriptor(cfg);
    return found;
}

/* The device at index devNo of libusb's list, with the list to free; NULL when there is none. */
static libusb_device *device_at(int devNo, libusb_device ***list)
{
    if (!ctx && libusb_init(&ctx) != 0)
        return NULL;
    ssize_t count = libusb_get_device_list(ctx, list);
    return devNo >= 0 && devNo < count ? (*list)[devNo] : NULL;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_find(JNIEnv *env, jobject self)
{
    libusb_device **list;
    int found = -1, in, out;
    for (int i = 0; found < 0 && device_at(i, &list); i++) {
        if (printer_interface(list[i], &in, &out) >= 0)
            found = i;
        libusb_free_device_list(list, 1);
    }
    return found;
}

JNIEXPORT jstring JNICALL Java_com_talrenia_libusb_UsbNative_permissionPath(JNIEnv *env, jobject self, jint devNo)
{
    libusb_device **list;
    libusb_device *dev = device_at(devNo, &list);
    char path[64] = "";
    if (dev) {
        snprintf(path, sizeof path, "/dev/bus/usb/%03d/%03d", libusb_get_bus_number(dev),
                 libusb_get_device_address(dev));
        libusb_free_device_list(list, 1);
    }
    return (*env)->NewStringUTF(env, path);
}

/* 0 when the device's printer interface is claimed, else a libusb error code. */
JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_open(JNIEnv *env, jobject self, jint devNo)
{
    libusb_device **list;
    libusb_device *dev = device_at(devNo, &list);
    if (!dev)
        return LIBUSB_ERROR_NO_DEVICE;
    ep_in = ep_out = 0;
    iface = printer_interface(dev, &ep_in, &ep_out);
    int rc = iface < 0 || !ep_in || !ep_out ? LIBUSB_ERROR_NOT_FOUND : libusb_open(dev, &handle);
    libusb_free_device_list(list, 1);
    if (rc == 0) {
        libusb_set_auto_detach_kernel_driver(handle, 1);
        rc = libusb_claim_interface(handle, iface);
        if (rc != 0) {
            libusb_close(handle);
            handle = NULL;
        }
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_close(JNIEnv *env, jobject self)
{
    if (!handle)
        return -1;
    libusb_release_interface(handle, iface);
    libusb_close(handle);
    handle = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_isOpen(JNIEnv *env, jobject self)
{
    return handle ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_talrenia_libusb_UsbNative_setOption(JNIEnv *env, jobject self, jint w, jint r)
{
    write_timeout = w < 0 ? 0 : w;
    read_timeout = r < 0 ? 0 : r;
}

/* Bulk transfer of len bytes on endpoint ep: the count moved, or a negative libusb error. */
static int bulk(JNIEnv *env, int ep, jbyteArray buf, int len, unsigned int timeout)
{
    if (!handle)
        return LIBUSB_ERROR_NO_DEVICE;
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int done = 0;
    int rc = libusb_bulk_transfer(handle, ep, (unsigned char *) data, len, &done, timeout);
    (*env)->ReleaseByteArrayElements(env, buf, data, 0);
    return rc == 0 || (rc == LIBUSB_ERROR_TIMEOUT && done > 0) ? done : rc;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_read(JNIEnv *env, jobject self, jbyteArray buf, jint size)
{
    return bulk(env, ep_in, buf, size, read_timeout);
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_write(JNIEnv *env, jobject self, jbyteArray buf, jint len)
{
    return bulk(env, ep_out, buf, len, write_timeout);
}

/* The printer class GET_PORT_STATUS byte into status[0]; the count read, or a libusb error. */
JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_getStatus(JNIEnv *env, jobject self, jbyteArray status)
{
    if (!handle)
        return LIBUSB_ERROR_NO_DEVICE;
    unsigned char byte = 0;
    int rc = libusb_control_transfer(handle, LIBUSB_ENDPOINT_IN | LIBUSB_REQUEST_TYPE_CLASS | LIBUSB_RECIPIENT_INTERFACE,
                                     GET_PORT_STATUS, 0, iface << 8, &byte, 1, 1000);
    (*env)->SetByteArrayRegion(env, status, 0, 1, (jbyte *) &byte);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_talrenia_libusb_UsbNative_getProductName(JNIEnv *env, jobject self)
{
    struct libusb_device_descriptor desc;
    unsigned char name[128] = "";
    if (handle && libusb_get_device_descriptor(libusb_get_device(handle), &desc) == 0 && desc.iProduct)
        libusb_get_string_descriptor_ascii(handle, desc.iProduct, name, sizeof name);
    return (*env)->NewStringUTF(env, (char *) name);
}
