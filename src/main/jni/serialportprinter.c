/* 串口 C 层: the native open and close of rego.printlib.printdeviceorganizer.interacion.SerialPort. */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

#define RATE(n) case n: return B##n;

static int last_fd = -1; /* the descriptor of the last successful open, closed by close() */

static speed_t speed_of(jint baudrate)
{
    switch (baudrate) {
    RATE(0) RATE(50) RATE(75) RATE(110) RATE(134) RATE(150) RATE(200) RATE(300) RATE(600)
    RATE(1200) RATE(1800) RATE(2400) RATE(4800) RATE(9600) RATE(19200) RATE(38400)
    RATE(57600) RATE(115200) RATE(230400) RATE(460800) RATE(500000) RATE(576000)
    RATE(921600) RATE(1000000) RATE(1152000) RATE(1500000) RATE(2000000) RATE(2500000)
    RATE(3000000) RATE(3500000) RATE(4000000)
    default: return (speed_t) -1;
    }
}

JNIEXPORT jobject JNICALL Java_rego_printlib_printdeviceorganizer_interacion_SerialPort_open(
        JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags, jint parity)
{
    speed_t speed = speed_of(baudrate);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    struct termios cfg;

    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;
    if (speed == (speed_t) -1 || tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfg.c_cflag &= ~(CSTOPB | PARENB | PARODD);
    cfg.c_cflag |= CLOCAL | CREAD | (parity == 1 ? PARENB | PARODD : parity == 2 ? PARENB : 0);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    last_fd = fd;
    return descriptor;
}

JNIEXPORT void JNICALL Java_rego_printlib_printdeviceorganizer_interacion_SerialPort_close(JNIEnv *env, jclass cls)
{
    if (last_fd >= 0) {
        close(last_fd);
        last_fd = -1;
    }
}
