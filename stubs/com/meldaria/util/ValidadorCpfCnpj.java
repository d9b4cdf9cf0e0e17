/* Stand-in for the host platform's CPF/CNPJ validator: check digits (type 1 = CPF, 2 = CNPJ). */
package com.meldaria.util;

public class ValidadorCpfCnpj {

    private int typenumber;
    private String number;
    private String message;

    public void setTypenumber(int typenumber) {
        this.typenumber = typenumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Why the last isValid() failed, or null. */
    public String getMessage() {
        return message;
    }

    public boolean isValid() {
        message = null;
        String d = number == null ? "" : number.replaceAll("[.\\-/\\s]", "");
        boolean cpf = typenumber == 1;
        int size = cpf ? 11 : 14;
        String name = cpf ? "CPF" : "CNPJ";
        if (typenumber != 1 && typenumber != 2) {
            message = "Tipo de documento inválido.";
            return false;
        }
        if (d.length() != size || !d.matches("\\d+") || d.chars().distinct().count() == 1) {
            message = name + " inválido.";
            return false;
        }
        boolean ok = cpf ? checkCpf(d) : checkCnpj(d);
        if (!ok) {
            message = name + " inválido.";
        }
        return ok;
    }

    private static boolean checkCpf(String d) {
        for (int n = 9; n <= 10; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += (d.charAt(i) - '0') * (n + 1 - i);
            }
            int dv = 11 - sum % 11;
            if (dv >= 10) {
                dv = 0;
            }
            if (dv != d.charAt(n) - '0') {
                return false;
            }
        }
        return true;
    }

    private static boolean checkCnpj(String d) {
        int[] weights = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        for (int n = 12; n <= 13; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += (d.charAt(i) - '0') * weights[i + 13 - n];
            }
            int rest = sum % 11;
            int dv = rest < 2 ? 0 : 11 - rest;
            if (dv != d.charAt(n) - '0') {
                return false;
            }
        }
        return true;
    }
}
