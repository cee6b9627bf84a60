#!/usr/bin/env bash
# Stands in for the remote servers of the transfer jobs, from Debian's packages, on this machine only
# (127.0.0.1), with the user transfer (password transfer):
#   vsftpd   FTP (explicit FTPS offered)  port 2121
#   OpenSSH  SSH and SFTP                 port 2222   (its host key is added to ~/.ssh/known_hosts)
#   Dovecot  IMAP, mailbox ~/Maildir      port 1143
# Installs, configures and starts them; safe to run again.
set -euo pipefail

FTP_PORT=2121 SSH_PORT=2222 IMAP_PORT=1143 TEST_USER=transfer TEST_PASSWORD=transfer
CONF=/etc/integration-transfer

if ! command -v vsftpd >/dev/null || ! [ -x /usr/sbin/sshd ] || ! command -v dovecot >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq vsftpd openssh-server dovecot-imapd ssl-cert >/dev/null
fi
[ -f /etc/ssl/private/ssl-cert-snakeoil.key ] || make-ssl-cert generate-default-snakeoil
id "$TEST_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$TEST_USER"
echo "$TEST_USER:$TEST_PASSWORD" | chpasswd
mkdir -p $CONF /run/sshd /var/run/vsftpd/empty /var/lib/dovecot-transfer

listening() { ss -ltn "sport = :$1" | grep -q LISTEN; }
wait_for() { for _ in $(seq 50); do listening "$1" && return; sleep 0.2; done; echo "port $1 not listening" >&2; exit 1; }

cat > $CONF/vsftpd.conf <<EOF
listen=YES
listen_address=127.0.0.1
listen_port=$FTP_PORT
background=YES
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
pam_service_name=vsftpd
secure_chroot_dir=/var/run/vsftpd/empty
seccomp_sandbox=NO
ssl_enable=YES
force_local_logins_ssl=NO
force_local_data_ssl=NO
rsa_cert_file=/etc/ssl/certs/ssl-cert-snakeoil.pem
rsa_private_key_file=/etc/ssl/private/ssl-cert-snakeoil.key
EOF
listening $FTP_PORT || vsftpd $CONF/vsftpd.conf

[ -f /etc/ssh/ssh_host_ed25519_key ] || ssh-keygen -A
cat > $CONF/sshd_config <<EOF
Port $SSH_PORT
ListenAddress 127.0.0.1
PidFile /run/sshd-transfer.pid
AllowUsers $TEST_USER
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
Subsystem sftp internal-sftp
EOF
listening $SSH_PORT || /usr/sbin/sshd -f $CONF/sshd_config

cat > $CONF/dovecot.conf <<EOF
protocols = imap
listen = 127.0.0.1
base_dir = /run/dovecot-transfer
state_dir = /var/lib/dovecot-transfer
log_path = /var/log/dovecot-transfer.log
ssl = no
disable_plaintext_auth = no
auth_mechanisms = plain login
mail_location = maildir:~/Maildir
passdb {
  driver = pam
}
userdb {
  driver = passwd
}
service imap-login {
  inet_listener imap {
    port = $IMAP_PORT
  }
  inet_listener imaps {
    port = 0
  }
}
EOF
listening $IMAP_PORT || dovecot -c $CONF/dovecot.conf

wait_for $FTP_PORT; wait_for $SSH_PORT; wait_for $IMAP_PORT
# RalnoZoController accepts only known host keys.
mkdir -p ~/.ssh && touch ~/.ssh/known_hosts
ssh-keygen -R "[localhost]:$SSH_PORT" >/dev/null 2>&1 || true
ssh-keyscan -p $SSH_PORT localhost 2>/dev/null >> ~/.ssh/known_hosts
