#!/usr/bin/env python3
"""Stand-in for a serial printer: a pseudo-terminal whose device end plays the printer's port.
Prints the device path first, then every chunk it receives, and sends the same bytes back
(a loopback plug) until it is ended."""
import os, tty

master, device = os.openpty()
tty.setraw(device)
print(os.ttyname(device), flush=True)
while True:
    data = os.read(master, 4096)
    print(data, flush=True)
    os.write(master, data)
