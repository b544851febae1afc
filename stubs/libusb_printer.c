/* STAND-IN, not the real libusb: a replacement of the libusb-1.0 calls that library usb1.0 makes,
 * presenting one USB printer-class device (bus 1, address 2, bulk endpoints 0x01 OUT and 0x81 IN).
 * Its bulk data goes to and from the stand-in printer (stubs/StandInPrinter.java) over TCP on
 * 127.0.0.1, port PRINTER_PORT (9100 by default); its port status is made from the printer's
 * DLE EOT 2 reply. Loaded ahead of Debian's libusb through LD_LIBRARY_PATH (see pom.xml). */
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <libusb.h>

struct libusb_device { int unused; };
struct libusb_device_handle { int sock; };

static struct libusb_device printer;
static const struct libusb_endpoint_descriptor endpoints[] = {
    { .bLength = 7, .bDescriptorType = LIBUSB_DT_ENDPOINT, .bEndpointAddress = 0x01, .bmAttributes = LIBUSB_TRANSFER_TYPE_BULK, .wMaxPacketSize = 64 },
    { .bLength = 7, .bDescriptorType = LIBUSB_DT_ENDPOINT, .bEndpointAddress = 0x81, .bmAttributes = LIBUSB_TRANSFER_TYPE_BULK, .wMaxPacketSize = 64 },
};
static const struct libusb_interface_descriptor altsetting = {
    .bLength = 9, .bDescriptorType = LIBUSB_DT_INTERFACE, .bNumEndpoints = 2,
    .bInterfaceClass = LIBUSB_CLASS_PRINTER, .bInterfaceSubClass = 1, .bInterfaceProtocol = 2, .endpoint = endpoints,
};
static const struct libusb_interface interface = { .altsetting = &altsetting, .num_altsetting = 1 };
static struct libusb_config_descriptor config = {
    .bLength = 9, .bDescriptorType = LIBUSB_DT_CONFIG, .bNumInterfaces = 1, .bConfigurationValue = 1, .interface = &interface,
};

int libusb_init(libusb_context **ctx) { if (ctx) *ctx = NULL; return 0; }

ssize_t libusb_get_device_list(libusb_context *ctx, libusb_device ***list)
{
    *list = calloc(2, sizeof **list);
    (*list)[0] = &printer;
    return 1;
}

void libusb_free_device_list(libusb_device **list, int unref) { free(list); }

int libusb_get_active_config_descriptor(libusb_device *dev, struct libusb_config_descriptor **cfg)
{
    *cfg = &config;
    return 0;
}

void libusb_free_config_descriptor(struct libusb_config_descriptor *cfg) {}
uint8_t libusb_get_bus_number(libusb_device *dev) { return 1; }
uint8_t libusb_get_device_address(libusb_device *dev) { return 2; }
libusb_device *libusb_get_device(libusb_device_handle *handle) { return &printer; }

int libusb_get_device_descriptor(libusb_device *dev, struct libusb_device_descriptor *desc)
{
    memset(desc, 0, sizeof *desc);
    desc->bLength = 18;
    desc->bDescriptorType = LIBUSB_DT_DEVICE;
    desc->idVendor = 0x0416;
    desc->idProduct = 0x5011;
    desc->iProduct = 2;
    desc->bNumConfigurations = 1;
    return 0;
}

int libusb_get_string_descriptor_ascii(libusb_device_handle *handle, uint8_t index, unsigned char *data, int length)
{
    const char *name = index == 2 ? "Stand-in USB printer" : "";
    strncpy((char *) data, name, length - 1);
    data[length - 1] = 0;
    return strlen((char *) data);
}

/* Connects to the stand-in printer; the device is absent when it does not answer. */
int libusb_open(libusb_device *dev, libusb_device_handle **handle)
{
    const char *port = getenv("PRINTER_PORT");
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port ? atoi(port) : 9100) };
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int sock = socket(AF_INET, SOCK_STREAM, 0);
    if (sock < 0 || connect(sock, (struct sockaddr *) &addr, sizeof addr) != 0) {
        if (sock >= 0)
            close(sock);
        return LIBUSB_ERROR_NO_DEVICE;
    }
    *handle = malloc(sizeof **handle);
    (*handle)->sock = sock;
    return 0;
}

void libusb_close(libusb_device_handle *handle)
{
    close(handle->sock);
    free(handle);
}

int libusb_set_auto_detach_kernel_driver(libusb_device_handle *handle, int enable) { return 0; }
int libusb_claim_interface(libusb_device_handle *handle, int n) { return n == 0 ? 0 : LIBUSB_ERROR_NOT_FOUND; }
int libusb_release_interface(libusb_device_handle *handle, int n) { return 0; }

static int receive(int sock, unsigned char *data, int length, unsigned int timeout)
{
    struct pollfd p = { sock, POLLIN, 0 };
    int ready = poll(&p, 1, timeout ? (int) timeout : -1);
    if (ready == 0)
        return LIBUSB_ERROR_TIMEOUT;
    int n = ready > 0 ? recv(sock, data, length, 0) : -1;
    return n > 0 ? n : LIBUSB_ERROR_IO;
}

int libusb_bulk_transfer(libusb_device_handle *handle, unsigned char endpoint, unsigned char *data, int length,
                         int *transferred, unsigned int timeout)
{
    *transferred = 0;
    if (endpoint & LIBUSB_ENDPOINT_IN) {
        int n = receive(handle->sock, data, length, timeout);
        if (n < 0)
            return n;
        *transferred = n;
        return 0;
    }
    while (*transferred < length) {
        int n = send(handle->sock, data + *transferred, length - *transferred, MSG_NOSIGNAL);
        if (n <= 0)
            return LIBUSB_ERROR_IO;
        *transferred += n;
    }
    return 0;
}

/* Only the printer class GET_PORT_STATUS (request 1): paper empty 0x20, selected 0x10, not error
 * 0x08, from the DLE EOT 2 causes (cover open 0x04, feed button 0x08, paper end 0x20, error 0x40). */
int libusb_control_transfer(libusb_device_handle *handle, uint8_t type, uint8_t request, uint16_t value,
                            uint16_t index, unsigned char *data, uint16_t length, unsigned int timeout)
{
    unsigned char ask[] = { 0x10, 0x04, 2 }, cause;
    if (request != 1 || length < 1)
        return LIBUSB_ERROR_PIPE;
    if (send(handle->sock, ask, sizeof ask, MSG_NOSIGNAL) != sizeof ask)
        return LIBUSB_ERROR_IO;
    int n = receive(handle->sock, &cause, 1, timeout);
    if (n < 0)
        return n;
    data[0] = (cause & 0x20) | ((cause & 0x6C) ? 0 : 0x10) | ((cause & 0x44) ? 0 : 0x08);
    return 1;
}
