-- The employee (:CODEMP, :CODFUNC) as the payroll of the reference (:REFERENCIA, type :TIPFOLHA)
-- calculates it: the register (TFPFUN) with
--   SALBASE        the salary given to the calculation (:INJECTEDSALBAS) or else the one in force at
--                  the reference (salary history TFPHFU), else the register's;
--   HORASSEMANAIS  the weekly hours; DIAAPURAPONTO the company's time-keeping closing day (1 when
--                  not set);
--   DTTRANSF       the transfer out of the company: the register's date or the latest occurrence of
--                  the transfer history (:CODHISTORICO);
--   DTTRANSFERENCIA the date the employee left (transfer, else dismissal);
--   TEMCALCMENSAL  'S' when a payroll of another type meets a monthly payroll already calculated.
SELECT
       FUN.CODEMP,
       FUN.CODFUNC,
       FUN.NOMEFUNC,
       FUN.CPF,
       FUN.PIS,
       FUN.MATRICULA,
       FUN.SITUACAO,
       FUN.CODSIND,
       FUN.CODDEP,
       FUN.CODCARGO,
       FUN.CODFUNCAO,
       FUN.CODCATEG,
       FUN.CODCARGAHOR,
       FUN.CODCID,
       FUN.CODCIDTRAB,
       FUN.DTNASC,
       FUN.SEXO,
       FUN.ESTADOCIVIL,
       FUN.DTADM,
       FUN.DTDEM,
       FUN.DTAVISOPREVIO,
       FUN.DIASAVISOPREVIO,
       FUN.CODTPR,
       FUN.VINCULO,
       FUN.REGIMETRAB,
       FUN.CODCATEGESOCIAL,
       FUN.TIPSAL,
       FUN.HORASSEM,
       FUN.PERCADIANTAMENTO,
       FUN.DIASFERIAS,
       FUN.TEMPOPARCIAL,
       FUN.DTFIMCONTRINT,
       FUN.SALBASECPU,
       FUN.SALBASERED,
       FUN.HORASSEMCPU,
       FUN.HORASSEMRED,
       FUN.PERREDCPU,
       FUN.SUSPCONTRATO,
       FUN.DTINICIORED,
       FUN.DTFIMRED,
       FUN.DTAFASTAMENTO,
       FUN.CODREGFIS,
       FUN.PERCPERIC,
       FUN.PERCINSAL,
       FUN.OPTFGTS,
       FUN.DTOPTFGTS,
       FUN.AUTONOMO,
       FUN.TRABAPOSENT,
       FUN.PROVISAOFERIAS,
       FUN.PROVISAO13,
       FUN.DTTRANSFDEST,
       FUN.CODEMPDEST,
       FUN.CODFUNCDEST,
       FUN.CODEMPORIG,
       FUN.CODFUNCORIG,
       FUN.CODGRAT,
       FUN.CODNIVELREF,
       NVL(CAST(:INJECTEDSALBAS AS NUMBER(15,4)),
           NVL((SELECT HFU.SALBASE FROM TFPHFU HFU
                 WHERE HFU.CODEMP = FUN.CODEMP
                   AND HFU.CODFUNC = FUN.CODFUNC
                   AND HFU.REFERENCIA = (SELECT MAX(H2.REFERENCIA) FROM TFPHFU H2
                                          WHERE H2.CODEMP = FUN.CODEMP
                                            AND H2.CODFUNC = FUN.CODFUNC
                                            AND H2.REFERENCIA <= :REFERENCIA)), FUN.SALBASE)) AS SALBASE,
       FUN.HORASSEM AS HORASSEMANAIS,
       NVL(EMP.DIAAPURAPONTO, 1) AS DIAAPURAPONTO,
       NVL(FUN.DTTRANSFDEST, (SELECT MAX(OCO.DTINICOCOR) FROM TFPOCO OCO
                               WHERE OCO.CODEMP = FUN.CODEMP
                                 AND OCO.CODFUNC = FUN.CODFUNC
                                 AND OCO.CODHISTOCOR = :CODHISTORICO)) AS DTTRANSF,
       NVL(FUN.DTTRANSFERENCIA, FUN.DTDEM) AS DTTRANSFERENCIA,
       (CASE WHEN :TIPFOLHA <> 'N'
              AND EXISTS (SELECT 1 FROM TFPBAS BAS
                           WHERE BAS.CODEMP = FUN.CODEMP
                             AND BAS.CODFUNC = FUN.CODFUNC
                             AND BAS.REFERENCIA = :REFERENCIA
                             AND BAS.TIPFOLHA = 'N')
             THEN 'S' ELSE 'N' END) AS TEMCALCMENSAL
  FROM TFPFUN FUN
  LEFT JOIN TFPEMP EMP ON EMP.CODEMP = FUN.CODEMP
 WHERE FUN.CODEMP = :CODEMP
   AND FUN.CODFUNC = :CODFUNC
