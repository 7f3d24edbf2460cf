# Stand-in for the app's FTP server (Global.ftpPath), because the real server can't be had here.
# Serves stubs/ftp-root with Debian's python3-pyftpdlib; run with /usr/bin/python3 [port] (default 21).
import os
import sys

from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "ftp-root")
# Global.ftpUsername and Global.ftpPassword in src/main/java/co/fendezo/pocketsurvey/misc/Global.java
USER = "ftpuser"
PASSWORD = "FTP_PASSWORD"


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 21
    # the app uploads to /Images, /Audios and /Videos
    for name in ("Images", "Audios", "Videos"):
        os.makedirs(os.path.join(ROOT, name), exist_ok=True)

    authorizer = DummyAuthorizer()
    authorizer.add_user(USER, PASSWORD, ROOT, perm="elradfmwMT")
    handler = FTPHandler
    handler.authorizer = authorizer

    # passive data connections listen on the control connection's address, 127.0.0.1
    server = FTPServer(("127.0.0.1", port), handler)
    print("FTP server ready on 127.0.0.1:%d, root %s" % (port, ROOT), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
