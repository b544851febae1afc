/* serial_icod: the native methods of com.talrenia.serial.SerialPort, on termios. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define FLOW_RTSCTS 1
#define FLOW_XONXOFF 2

static speed_t to_speed(jint baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

static int get_fd(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "fd", "I"));
}

/* Opens the port raw at the baud rate with the flow control of flag; a read waits for at most
 * buff_size bytes (VMIN, 0: returns what is there). Returns the descriptor or -1. */
JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1open(JNIEnv *env, jobject self,
        jstring path, jint baud, jint flag, jint buff_size)
{
    speed_t speed = to_speed(baud);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = speed ? open(name, O_RDWR | O_NOCTTY) : -1;
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return -1;
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag |= CLOCAL | CREAD;
    if (flag == FLOW_RTSCTS)
        cfg.c_cflag |= CRTSCTS;
    else
        cfg.c_cflag &= ~CRTSCTS;
    if (flag == FLOW_XONXOFF)
        cfg.c_iflag |= IXON | IXOFF;
    cfg.c_cc[VMIN] = buff_size > 255 ? 255 : buff_size;
    cfg.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return -1;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1read_1array(JNIEnv *env, jobject self,
        jbyteArray buf, jint len)
{
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int n = read(get_fd(env, self), data, len);
    (*env)->ReleaseByteArrayElements(env, buf, data, 0);
    return n < 0 ? -1 : n;
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1read_1direct(JNIEnv *env, jobject self,
        jobject buf, jint len)
{
    int n = read(get_fd(env, self), (*env)->GetDirectBufferAddress(env, buf), len);
    return n < 0 ? -1 : n;
}

static int write_all(int fd, const char *data, int len)
{
    int sent = 0;
    while (sent < len) {
        int n = write(fd, data + sent, len - sent);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        sent += n;
    }
    return sent;
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1write_1array(JNIEnv *env, jobject self,
        jbyteArray buf, jint len)
{
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int n = write_all(get_fd(env, self), (const char *) data, len);
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1write_1direct(JNIEnv *env, jobject self,
        jobject buf, jint len)
{
    return write_all(get_fd(env, self), (*env)->GetDirectBufferAddress(env, buf), len);
}

JNIEXPORT void JNICALL Java_com_talrenia_serial_SerialPort_native_1close(JNIEnv *env, jobject self)
{
    close(get_fd(env, self));
}

JNIEXPORT void JNICALL Java_com_talrenia_serial_SerialPort_native_1send_1break(JNIEnv *env, jobject self)
{
    tcsendbreak(get_fd(env, self), 0);
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1flush(JNIEnv *env, jobject self, jint cmd)
{
    return tcflush(get_fd(env, self), cmd);
}

/* flag != 0: reads return at once (O_NONBLOCK); 0: reads block. */
JNIEXPORT void JNICALL Java_com_talrenia_serial_SerialPort_native_1readFlag(JNIEnv *env, jobject self, jint flag)
{
    int fd = get_fd(env, self);
    int flags = fcntl(fd, F_GETFL);
    fcntl(fd, F_SETFL, flag ? flags | O_NONBLOCK : flags & ~O_NONBLOCK);
}

/* > 0 when data can be read within timeout milliseconds, 0 on timeout, -1 on error. */
JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1poll(JNIEnv *env, jobject self, jint timeout)
{
    struct pollfd p = { get_fd(env, self), POLLIN, 0 };
    int n = poll(&p, 1, timeout);
    return n > 0 && !(p.revents & POLLIN) ? -1 : n;
}
