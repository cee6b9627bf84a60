#!/usr/bin/env bash
# Installs (Debian packages) and starts PostgreSQL and RabbitMQ on this machine, and creates the database
# `integration` (user integration/integration) from conf/schema.sql. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v pg_ctlcluster >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql rabbitmq-server >/dev/null
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
pg_ctlcluster "$version" main start || true
for _ in $(seq 120); do pg_isready -q && break; sleep 1; done
pg_isready -q || { echo "PostgreSQL did not start" >&2; tail -20 /var/log/postgresql/postgresql-$version-main.log >&2; exit 1; }
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='integration'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE ROLE integration LOGIN SUPERUSER PASSWORD 'integration'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='integration'\"" | grep -q 1 ||
  su postgres -c "createdb -O integration integration"
PGOPTIONS=--client-min-messages=warning PGPASSWORD=integration psql -q -h localhost -U integration -d integration -v ON_ERROR_STOP=1 -f conf/schema.sql

if ! rabbitmqctl status >/dev/null 2>&1; then
  (rabbitmq-server >/tmp/rabbitmq.log 2>&1 &)
  rabbitmqctl wait --timeout 120 /var/lib/rabbitmq/mnesia/rabbit@$(hostname -s).pid >/dev/null 2>&1 ||
    for _ in $(seq 60); do rabbitmqctl status >/dev/null 2>&1 && break; sleep 2; done
  rabbitmqctl status >/dev/null 2>&1 || { echo "RabbitMQ did not start" >&2; tail -30 /tmp/rabbitmq.log >&2; exit 1; }
fi
