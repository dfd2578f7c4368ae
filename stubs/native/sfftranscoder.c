/*
 * Stand-in for the app's native transcoder libsfftranscoder.so (ffmpeg's command-line program built
 * as a JNI library for com.valvivo.ffmpeg.FfmpegUtils). ffmpegcore(argc, argv) runs the same
 * command line through the system's ffmpeg program and blocks until it ends. While it runs, the
 * output time reached (ms, from ffmpeg's "time=" report) goes to FfmpegUtils.updateProgress; at the
 * end it calls transcodeCancel (after cancellTranscode), transcodeSuccess (exit status 0) or
 * transcodeFailed.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static volatile pid_t child = 0;
static volatile int cancelled = 0;

/* Calls a static void FfmpegUtils method; an exception it throws is printed and cleared. */
static void callback(JNIEnv *env, jclass cls, const char *name, const char *sig, jint arg)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m != NULL) {
        if (sig[1] == ')') {
            (*env)->CallStaticVoidMethod(env, cls, m);
        } else {
            (*env)->CallStaticVoidMethod(env, cls, m, arg);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Reads "time=HH:MM:SS.cc" from one ffmpeg status line; -1 if it has none. */
static long line_time_ms(const char *line)
{
    const char *t = strstr(line, "time=");
    int h, m, s, cs;
    if (t == NULL || sscanf(t, "time=%d:%d:%d.%d", &h, &m, &s, &cs) != 4) {
        return -1;
    }
    return ((h * 60L + m) * 60L + s) * 1000L + cs * 10L;
}

JNIEXPORT jint JNICALL Java_com_valvivo_ffmpeg_FfmpegUtils_ffmpegcore(JNIEnv *env, jclass cls,
        jint argc, jobjectArray argv)
{
    int n = (*env)->GetArrayLength(env, argv);
    if (argc > n) {
        argc = n;
    }
    /* argv[0] is the program; "-nostdin" keeps ffmpeg from reading the terminal. */
    char **args = calloc(argc + 2, sizeof(char *));
    int k = 0;
    for (int i = 0; i < argc; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        args[k++] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
        if (i == 0) {
            args[k++] = strdup("-nostdin");
        }
    }
    args[k] = NULL;

    int fd[2];
    int status = -1;
    pid_t pid = -1;
    cancelled = 0;
    if (argc > 0 && pipe(fd) == 0) {
        posix_spawn_file_actions_t actions;
        posix_spawn_file_actions_init(&actions);
        posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
        posix_spawn_file_actions_addopen(&actions, 1, "/dev/null", O_WRONLY, 0);
        posix_spawn_file_actions_adddup2(&actions, fd[1], 2);
        posix_spawn_file_actions_addclose(&actions, fd[0]);
        posix_spawn_file_actions_addclose(&actions, fd[1]);
        if (posix_spawnp(&pid, args[0], &actions, NULL, args, environ) != 0) {
            pid = -1;
        }
        posix_spawn_file_actions_destroy(&actions);
        close(fd[1]);
        if (pid > 0) {
            child = pid;
            if (cancelled) {
                kill(pid, SIGTERM);
            }
            /* ffmpeg ends its status lines with '\r' (last one '\n'). The tail is kept so a failure
               can show ffmpeg's own message. */
            char line[1024], tail[2048] = "", buf[512];
            size_t len = 0;
            long last = -1;
            ssize_t r;
            while ((r = read(fd[0], buf, sizeof buf)) > 0) {
                for (ssize_t i = 0; i < r; i++) {
                    char c = buf[i];
                    if (c == '\r' || c == '\n' || len == sizeof line - 1) {
                        line[len] = 0;
                        long ms = line_time_ms(line);
                        if (ms >= 0 && ms != last && !cancelled) {
                            last = ms;
                            callback(env, cls, "updateProgress", "(I)V", (jint) ms);
                        }
                        if (len > 0) {
                            snprintf(tail, sizeof tail, "%s", line);
                        }
                        len = 0;
                    } else {
                        line[len++] = c;
                    }
                }
            }
            waitpid(pid, &status, 0);
            child = 0;
            if (!cancelled && !(WIFEXITED(status) && WEXITSTATUS(status) == 0)) {
                fprintf(stderr, "sfftranscoder: ffmpeg failed: %s\n", tail);
            }
        }
        close(fd[0]);
    }
    for (int i = 0; i < k; i++) {
        free(args[i]);
    }
    free(args);

    if (cancelled) {
        callback(env, cls, "transcodeCancel", "()V", 0);
        return 1;
    }
    if (pid > 0 && WIFEXITED(status) && WEXITSTATUS(status) == 0) {
        callback(env, cls, "transcodeSuccess", "()V", 0);
        return 0;
    }
    callback(env, cls, "transcodeFailed", "()V", 0);
    return -1;
}

/* Stops the running transcode; ffmpegcore then reports transcodeCancel. */
JNIEXPORT jint JNICALL Java_com_valvivo_ffmpeg_FfmpegUtils_cancellTranscode(JNIEnv *env, jclass cls)
{
    cancelled = 1;
    pid_t pid = child;
    if (pid > 0) {
        kill(pid, SIGTERM);
    }
    return 0;
}
