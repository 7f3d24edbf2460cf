#!/usr/bin/env bash
# Starts the stand-ins on this machine in the background, unless they already run: the SOAP service on
# 127.0.0.1:8091 and the FTP server on 127.0.0.1:21 (the app reaches them through the system property
# pocketsurvey.server=127.0.0.1:8091, which the pom passes). Their logs go to target/.
set -eu
cd "$(dirname "$0")/.."
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/8091) 2>/dev/null; then
    nohup python3 stubs/soap_service.py 8091 > target/soap-service.log 2>&1 &
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/21) 2>/dev/null; then
    nohup /usr/bin/python3 stubs/ftp_server.py 21 > target/ftp-server.log 2>&1 &
fi
for i in $(seq 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/8091) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/21) 2>/dev/null; then
        exit 0
    fi
    sleep 0.2
done
echo "stand-ins did not start: see target/soap-service.log and target/ftp-server.log" >&2
exit 1
