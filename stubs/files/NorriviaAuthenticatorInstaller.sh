#!/bin/sh
# Installer des Norrivia Authenticators (Stand-in-Datei)
echo "Norrivia Authenticator 1.2.0 installiert"
